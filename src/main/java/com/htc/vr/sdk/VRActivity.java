/*
 * Routes an Activity's life to a VR object created along with it. Every lifecycle, configuration,
 * focus and memory callback first runs the Activity's own handling and then the VR's, and input is
 * offered to VR before the platform sees it. The remaining public methods pass straight through to
 * VR or its platform, except closeVrActivity, which may delay finish until a fade-out ends.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * An Activity hosting one VR. The VR is created with the activity, before any subclass
 * constructor runs, so a subclass may configure it from its constructor. The activity's
 * lifecycle, focus, memory, key and touch callbacks are forwarded to it.
 */
public class VRActivity extends Activity {
    private static final String TAG = "VRActivity";

    /**
     * Built in a field initializer with this, so VR receives the activity before any Activity
     * callback has run and before subclass fields are set.
     */
    private final VR mVR = new VR(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVR.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mVR.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVR.onResume();
    }

    @Override
    protected void onPause() {
        // super comes first here as well, so on the way down VR hears of pause, stop and destroy
        // only after the Activity has already handled them.
        super.onPause();
        mVR.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVR.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVR.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mVR.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mVR.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mVR.onLowMemory();
    }

    /**
     * VR sees every key first; what it does not consume takes the activity's usual path, which
     * calls onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mVR.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Same order as for keys: super.dispatchTouchEvent, and so onTouchEvent, runs only when VR
        // returns false.
        return mVR.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Activity.onKeyDown is not called, so VR's answer is final and the Activity's default key
        // handling does not run from here.
        return mVR.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mVR.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mVR.onTouchEvent(event);
    }

    /**
     * Set before onCreate, e.g. from the subclass constructor.
     */
    public void setCustomContextSurfaceType(int surfaceType) {
        mVR.setCustomContextSurfaceType(surfaceType);
    }

    public boolean IsSVRPlatform() {
        return mVR.IsSVRPlatform();
    }

    public void setPresentView(View view) {
        mVR.setPresentView(view);
    }

    public void hookUnitySurface(SurfaceView view) {
        // Goes past VR's own methods straight to its platform object, mVRPlatform.
        mVR.mVRPlatform.hookUnitySurface(view);
    }

    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
        mVR.mVRPlatform.registerMirrorScreenSettingCallback(callback);
    }

    public void finishOnUiThread() {
        // Always passes the same finish mode, VR.FINISH_ACTIVITY_VIRTUALDISPLAY_WORKAROUND;
        // callers cannot choose another.
        mVR.finishOnUiThread(VR.FINISH_ACTIVITY_VIRTUALDISPLAY_WORKAROUND);
    }

    protected void informStop() {
        mVR.informStop();
    }

    public void onPostPause() {
        mVR.onPostPause();
    }

    public String getConfigData(String key) {
        return mVR.getConfigData(key);
    }

    public void onConfigChanged(Bundle config) {
        mVR.onConfigChanged(config);
    }

    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        mVR.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    public void onNativeReady() {
        mVR.onNativeReady();
    }

    public void onOemBinderChanged(IBinder binder) {
        mVR.onOemBinderChanged(binder);
    }

    /**
     * With a close fade-out longer than 1 ms the runtime shows the fade and the activity finishes
     * when it is over; otherwise it finishes at once.
     */
    public void closeVrActivity() {
        // Read on every call, so a changed fade-out setting applies to the next close.
        final int duration = VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY);
        if (duration > 1) {
            Log.d(TAG, "[FadeOut] close activity after " + duration + " ms");
            VRPlatform.setFadeOutEnableStatic(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY);
            // Posted on the main looper, so finish runs on the UI thread after duration ms. For
            // example, 500 gives a 500 ms fade, while 0 or 1 skips the fade and finishes now.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, duration);
        } else {
            finish();
        }
    }
}
