package com.htc.vr.sdk.svrvrplatform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRPlatform;

/**
 * The platform of devices whose runtime draws into the app's own surface (hooked with
 * hookUnitySurface or hookNativeSurface) rather than through RenderBase. The drawing is the
 * runtime's (native, a host not rebuilt here), so the hooks only log.
 */
public class SvrVRPlatform extends VRPlatform {
    private final String TAG = "Svr_VRPlatform";

    public SvrVRPlatform(Context context, VRActivityDecorator decorator) {
        super(context, decorator);
        Log.d(TAG, "Constructor");
        mVRPlatformType = "SVR";
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    }

    /**
     * The view becomes the activity's content.
     */
    @Override
    public void setPresentView(View view) {
        ((Activity) mContext).setContentView(view);
    }

    @Override
    public void closeVrActivity() {
        Log.d(TAG, "closeVrActivity");
        ((Activity) mContext).finish();
    }

    /**
     * RenderBase is not used on this platform.
     */
    @Override
    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
        Log.d(TAG, "setUsingRenderBaseActivity " + usingRenderBaseActivity + " ignored");
    }

    @Override
    public void setCustomContextSurfaceType(int type) {
        Log.d(TAG, "setCustomContextSurfaceType " + type);
    }

    @Override
    public void hookUnitySurface(SurfaceView unitySurface) {
        Log.d(TAG, "hookUnitySurface");
    }

    @Override
    public void hookNativeSurface(SurfaceView nativeSurface) {
        Log.d(TAG, "hookNativeSurface");
    }
}
