/*
 * Adapts the VRPlatform activity lifecycle to a WVR runtime: each callback runs the base class
 * and, when mUsingRenderBaseActivity is set, forwards the same event to a RenderBase. A
 * VRDispVsync is initialised in onCreate, started in onResume and stopped in onPostPause. Resume
 * and pause also flip a native client-active flag, and resume notifies the overlay connector.
 * onDestroy releases the vsync and bridge helpers and, unless RenderBase reports otherwise, kills
 * the whole process.
 */
package com.htc.vr.sdk.wvrvrplatform;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.JNIBridge;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRAndroidContext;
import com.htc.vr.sdk.VRDispVsync;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;

public class WvrVRPlatform extends VRPlatform {
    private final String TAG = "Wvr_VRPlatform";

    /**
     * Static, so every construction replaces the RenderBase shared by all instances of this class.
     */
    private static RenderBase mRenderBase = null;
    private Context mContext;
    private VRDispVsync mVRDispVsync;
    private JNIBridge mJNIBridge = null;
    /**
     * Gates forwarding of lifecycle and key events to RenderBase; several methods below still call
     * mRenderBase directly whatever its value.
     */
    protected boolean mUsingRenderBaseActivity = true;

    /**
     * Only logs the changed uri; it takes no other action.
     */
    private final ContentObserver mVRDataContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.i(TAG, "onChange uri = " + uri.toString());
        }
    };

    static {
        // Loaded once when the class is initialised, before any instance exists, so native methods
        // such as setClientActive can bind.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_runtime");
    }

    public WvrVRPlatform(Context context, VRActivityDecorator decorator) {
        this(context, decorator, null);
    }

    public WvrVRPlatform(Context context, VRActivityDecorator decorator, VRAndroidContext vrAndroidContext) {
        super(context, decorator);

        Log.d(TAG, "Constructor");
        this.mContext = context;
        mRenderBase = null;
        // A fresh RenderBase is built on each construction; vrAndroidContext is null when the
        // two-argument constructor is used.
        mRenderBase = new RenderBase(this.mContext, vrAndroidContext);
        mVRDispVsync = new VRDispVsync(this.mContext);
        mJNIBridge = new JNIBridge(this.mContext);
        mVRPlatformType = "WVR";
        // Wraps the inherited config service connector; onResume notifies this wrapper.
        mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mUsingRenderBaseActivity: " + mUsingRenderBaseActivity);
        super.onCreate(savedInstanceState);
        if(mUsingRenderBaseActivity)
            mRenderBase.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mVRDispVsync.init();
    }

    public void onStart()
    {
        super.onStart();
        if(mUsingRenderBaseActivity)
            mRenderBase.onStart();
        Log.d(TAG, "onStart");
        }

    public void onResume()
    {
        super.onResume();

        // Vsync starts before RenderBase resumes and before the client is marked active.
        mVRDispVsync.startinvalOnVsync();

        if(mUsingRenderBaseActivity)
            mRenderBase.onResume();
        Log.d(TAG, "onResume");

        setClientActive(true);

        if (mConnector != null) {
            mConnector.onVRActivityResume();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if(mUsingRenderBaseActivity)
            mRenderBase.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged");
    }

    public void onPause()
    {
        super.onPause();
        if(mUsingRenderBaseActivity)
            mRenderBase.onPause();
        Log.d(TAG, "onPause");

        setClientActive(false);

        // the Unity type stops vsync later in onPostPause
        if (mRenderBase.getCustomContextSurfaceType() == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "The Unity type will stop vsync later in onPostPause.");
        } else {
            // Every non-Unity surface type stops vsync right away; the Unity path relies on its
            // caller invoking onPostPause separately, or vsync keeps running after pause.
            onPostPause();
        }
    }

    public void onPostPause() {
        Log.d(TAG, "onPostPause");
        mVRDispVsync.stopinvalOnVsync();
    }

    public void onStop()
    {
        Log.d(TAG, "onStop");
        // RenderBase stops before the base class, the reverse of the order used in onStart.
        if(mUsingRenderBaseActivity)
            mRenderBase.onStop();
        super.onStop();
    }

    public void onDestroy()
    {
        super.onDestroy();

        // Defaults to true, so with forwarding turned off the process is always killed at the end
        // of destroy; with it on, RenderBase's result decides.
        boolean rendererReset = true;
        if(mUsingRenderBaseActivity)
            rendererReset = mRenderBase.onDestroy();

        Log.d(TAG, "onDestroy");

        if (mJNIBridge != null) {
            Log.d(TAG, "VRActivity clean JNIBridge");
            mJNIBridge = null;
        }
        if(mVRDispVsync != null) {
            Log.d(TAG, "VRActivity clean VRDispVsyncNative");
            mVRDispVsync.clean();
            mVRDispVsync = null;
        }
        if(rendererReset)
        {
            Log.i(TAG, "killProcess " + android.os.Process.myPid());
            // Ends this whole app process, not just the activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void	onLowMemory()
    {
        Log.d(TAG, "onLowMemory");
        if(mUsingRenderBaseActivity)
            mRenderBase.onLowMemory();
    }

    public void closeVrActivity()
    {
        Log.d(TAG, "closeVrActivity");
        if(mUsingRenderBaseActivity)
            mRenderBase.closeVrActivity();
    }

    public void onVrEnvironmentVerifyCompleted(boolean result)
    {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted");
        super.onVrEnvironmentVerifyCompleted(result);
        if(mUsingRenderBaseActivity)
            mRenderBase.vrEnvironmentVerifyCompleted(result);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        super.dispatchKeyEvent(event);
        Log.d(TAG, "dispatchKeyEvent");
        if(mUsingRenderBaseActivity)
            mRenderBase.dispatchKeyEvent(event);
        // Always reports the event as handled, whatever the base class or RenderBase returned.
        return true;
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean bKeyDown = super.onKeyDown(keyCode, event);

        Log.d(TAG, " Get KeyEvent ");

        return bKeyDown;
    }

    public void triggerClientReady() {
        super.triggerClientReady();
        Log.d(TAG, "triggerClientReady()");

        // The bridge is null after onDestroy, so the 6DoF check is skipped then; RenderBase is
        // still called.
        if (mJNIBridge != null) {
            mJNIBridge.checkHMD6DoF();
        }

        mRenderBase.triggerClientReady();
    }

    @Override
    public void setPresentView(View presentView) {
         mRenderBase.setPresentView(presentView);
    }

    /**
     * Read in onCreate and every later callback, so set it before onCreate for consistent
     * forwarding.
     */
    public void setUsingRenderBaseActivity(boolean b) {
        mUsingRenderBaseActivity = b;
    }

    @Override
    public void setCustomContextSurfaceType(int type) {
        mRenderBase.setCustomContextSurfaceType(type);
    }

    @Override
    public void hookUnitySurface(SurfaceView unitySurface) {
    }

    @Override
    public void hookNativeSurface(SurfaceView nativeSurface) {
        mRenderBase.hookNativeSurface(nativeSurface);
    }

    /**
     * Has no Java body; it binds through JNI to a loaded native library.
     */
    private native void setClientActive(boolean value);
}
