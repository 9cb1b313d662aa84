package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;

interface IVROverlayServiceManager {
    void registerCallbackVersion(String version, IVROverlayActivityCallback callback);
    void onVROverlayResume();
    void onVROverlayPause();
    void onVROverlayDestroy();
    void triggerClientReady();
    void onButtonEvent(in VREventType type, in VRInputId id);
    void onButtonDeviceEvent(in VREventType type, in VRInputId id, int displayId);
    void onReceiveEvent(int eventType, int inputId, int displayId);
    void onRayEvent(int eventType, float x, float y, int deviceId);
    void onInteractionModeChange(int mode);
    void onGazeTriggerTypeChange(int type);
    void onOverlayShow(int id);
    void onOverlayDismiss(int id);
    void onDefaultTriggerIdChanged(in VRInputId id);
    IVRPassThroughOverlayApi getPassThroughCallback();
}
