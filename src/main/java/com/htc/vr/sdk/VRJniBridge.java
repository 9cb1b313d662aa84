package com.htc.vr.sdk;

/**
 * The VR runtime's activity hooks and the interaction settings it holds.
 */
public class VRJniBridge {
    public static native void onVRActivityResume();

    public static native void onVRActivityPause();

    public static native void onVRActivityDestroy();

    public static native int nativeGetInteractionMode();

    public static native int nativeGetGazeTriggerType();
}
