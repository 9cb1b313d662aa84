/*
 * Stands between the activity and the native renderer: it keeps the context it was built with,
 * uses it as an Activity to set content or finish, and records the surface type set on it.
 * Lifecycle, key and readiness calls only log; the one path into native code is a SurfaceView's
 * surfaceChanged callback, which calls nativeResyncWindow.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The activity side of the VR runtime's renderer: it shows the app's view, hands the renderer its
 * surface and follows the activity. The drawing itself is the runtime's (native, a host not
 * rebuilt here); the lifecycle calls only log.
 */
public class RenderBase {
    private static final String TAG = "RenderBase";

    /**
     * The surface-type of a Unity app, whose engine owns the surface and resyncs it itself.
     */
    public static final int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = 1;

    private final Context mContext;
    /**
     * Zero, which is not UNITY_CUSTOM_CONTEXTSURFACE_TYPE, until setCustomContextSurfaceType is
     * called; onCreate logs it, so the log shows a custom type only if it was set before onCreate.
     */
    private int mCustomContextSurfaceType = 0;

    public RenderBase(Context context, VRAndroidContext vrContext) {
        mContext = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate surface type " + mCustomContextSurfaceType);
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    /**
     * Returns whether only ending the process resets the renderer; the runtime's renderer leaves
     * that to the activity, which ends its process itself once it has stopped its players.
     */
    public boolean onDestroy() {
        Log.d(TAG, "onDestroy");
        // The result is always false; no branch here returns true.
        return false;
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    public void vrEnvironmentVerifyCompleted(boolean result) {
        Log.d(TAG, "vrEnvironmentVerifyCompleted " + result);
    }

    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
    }

    public void dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent " + event.getKeyCode());
    }

    /**
     * Closes the activity the renderer draws for.
     */
    public void closeVrActivity() {
        // When the context is not an Activity, for example an application context, nothing
        // happens; setPresentView behaves the same way.
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    /**
     * The view becomes the activity's content.
     */
    public void setPresentView(View view) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).setContentView(view);
        }
    }

    public void setCustomContextSurfaceType(int type) {
        mCustomContextSurfaceType = type;
    }

    public int getCustomContextSurfaceType() {
        return mCustomContextSurfaceType;
    }

    /**
     * The renderer draws into this surface and resyncs its window whenever the surface changes.
     */
    public void hookNativeSurface(SurfaceView surface) {
        // Only surfaceChanged acts. Android calls it at least once after surfaceCreated with the
        // initial format and size, so the renderer resyncs on the first surface as well as on each
        // later resize or format change.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Runs on the thread that delivers SurfaceHolder callbacks, normally the UI
                // thread. The native library must already be loaded, or this static native call
                // throws UnsatisfiedLinkError.
                nativeResyncWindow();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    /**
     * Tells the runtime the window's surface changed.
     */
    public static native void nativeResyncWindow();
}
