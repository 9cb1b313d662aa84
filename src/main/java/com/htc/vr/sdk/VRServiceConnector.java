package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * What VRPlatform tells each service connector: activity lifecycle, runtime readiness, config and
 * input events.
 */
public interface VRServiceConnector {
    void onCreate(Activity activity, Bundle bundle);
    void onConfigChanged(Bundle bundle);
    void onButtonEvent(int eventType, int inputId);
    void onButtonEvent(int eventType, int inputId, int controllerMask);
    void onRayEvent(int type, float x, float y, int controllerMask);
    void onHMDLostTracking(boolean lost);
    void onVRActivityResume();
    void onVRActivityPause();
    void onDestroy();
    void onVROverlayResume();
    boolean onPassThroughStatusChanged(int status, boolean fromHardwareButton);
    void onInteractionModeChange(int mode);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void onDefaultTriggerIdChanged(int triggerId);
    void onRenderReady();
    void onRuntimeReady();
    void triggerClientReady();
    void onGazeTriggerChange(int triggerId);
    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
}
