package com.htc.vr.unity;

/**
 * Implemented by the Unity script; receives the screen recording status.
 */
public interface RecordSettingCallback {
    void onRequestCompletedwithObject(String result);
}
