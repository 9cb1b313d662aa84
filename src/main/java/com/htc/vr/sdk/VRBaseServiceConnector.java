/*
 * Gives default, mostly empty implementations of the service connector callbacks, together with a
 * config lookup that checks a bundle first and then the decorator. The bundle and the loading
 * animation list are static, so every connector instance in the process shares them.
 * onConfigChanged replaces the bundle. onVrEnvironmentVerifyCompleted fills it from the decorator
 * only when it is still null.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class of service connector.
 */
public abstract class VRBaseServiceConnector implements VRServiceConnector {
    private static final String TAG = VRBaseServiceConnector.class.getSimpleName();

    // decorator providing config data
    protected VRActivityDecorator mDecorator = null;

    protected Activity mOwner;
    /**
     * Static, so the list is shared by all connector instances.
     */
    protected static List<Bitmap> mLoadingAnimation = new ArrayList<Bitmap>();
    /**
     * Static, so a bundle set through one instance is seen by every other instance.
     */
    protected static Bundle mBundle = null;

    /**
     * Returns null when no decorator has been set.
     */
    protected String getValueFromDecorator(String key) {
        String value = null;
        if (mDecorator != null) {
            value = mDecorator.getConfigData(key);
            Log.d(TAG, "getValueFromDecorator() key = " + key + " value = " + value);
        }
        return value;
    }

    protected String getValueFromBundle(String key) {
        String value = null;
        if (mBundle != null) {
            value = mBundle.getString(key);
            Log.d(TAG, "getValueFromBundle() key = " + key + " value = " + value);
        }
        return value;
    }

    /**
     * The bundle wins unless its value is null or empty. Example: if the bundle maps the key to
     * "", the decorator is asked, and the result is null if neither source has the key.
     */
    protected String getConfigValue(String key) {
        String value = getValueFromBundle(key);
        if (value == null || value.isEmpty())
            value = getValueFromDecorator(key);
        return value;
    }

    public void onCreate(final Activity activity, Bundle bundle) {
    }

    public void onConfigChanged(Bundle bundle) {
        Log.d(TAG, "onConfigChanged()");
        // Replaces the whole shared bundle. A null argument makes every lookup fall back to the
        // decorator.
        mBundle = bundle;
    }

    public void onButtonEvent(int eventType, int inputId) {
    }

    public void onButtonEvent(int eventType, int inputId, int controllerMask) {
    }

    public void onRayEvent(int type, float x, float y, int controllerMask) {
    }

    public void onHMDLostTracking(boolean lost) {}

    public void onVRActivityResume() {}

    public void onVRActivityPause() {}

    public void onDestroy() {}
    public void onVROverlayResume() { }

    /**
     * By default the pass-through status change is not handled.
     */
    public boolean onPassThroughStatusChanged(int status, boolean fromHardwareButton) { return false; }

    public void onInteractionModeChange(int mode) {}

    public void onOverlayShow(int overlayId) { }

    public void onOverlayDismiss(int overlayId) { }

    public void onDefaultTriggerIdChanged(int triggerId) {}

    public void onRenderReady() {}

    public void onRuntimeReady() {}

    public void triggerClientReady() {}

    public void onGazeTriggerChange(int triggerId) {}

    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        if (mDecorator != null) {
            // A bundle already set by onConfigChanged is kept. If getConfigBundle returns null,
            // lookups go through the decorator one key at a time.
            if (mBundle == null) {
                mBundle = mDecorator.getConfigBundle(null);
            }

            if (mBundle != null) {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config once");
            } else {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
            }
        } else {
            Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
        }
    }
}
