package com.htc.vr.unity;

/**
 * Implemented by the Unity script; receives "<interactionMode>, <gazeTriggerType>".
 */
public interface InteractionModeSettingCallback {
    void onRequestCompletedwithObject(String result);
}
