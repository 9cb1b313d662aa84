package com.htc.vr.sdk;

import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * Every call VR makes on its platform, so DeferredVRPlatform can stand in until the real one is
 * built.
 */
public interface VRPlatformInterface {
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onPostPause();
    void onStop();
    void onDestroy();
    void onOverlayDestroy();
    void onLowMemory();
    void onWindowFocusChanged(boolean hasFocus);
    boolean dispatchKeyEvent(KeyEvent event);
    boolean dispatchTouchEvent(MotionEvent event);
    boolean onKeyDown(int keyCode, KeyEvent event);
    void setPresentView(View view);
    void closeVrActivity();
    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
    void setUsingRenderBaseActivity(boolean usingRenderBaseActivity);
    void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback);
    void setCustomContextSurfaceType(int customContextSurfaceType);
    void hookUnitySurface(SurfaceView view);
    void hookNativeSurface(SurfaceView nativeSurface);
    void onConfigChanged(Bundle data);
    void onOemBinderChanged(IBinder binder);
    void setFadeOutEnable(int type);
}
