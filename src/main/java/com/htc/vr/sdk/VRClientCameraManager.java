package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * This class provides camera access to the developer. Developer can turn
 * the camera on or off and receive camera states and frames through
 * {@link VRClientCameraManager.VRCameraCallback} and
 * {@link VRClientCameraManager.VRAndroidCameraStateCallback}.
 */
public abstract class VRClientCameraManager {
    private static final String TAG = "VRClientCameraManager";

    private Context mContext;
    private boolean mIsResumed = false;
    private boolean mBinderReady = false;

    public boolean mUserStarted = false;
    public boolean mHasCameraBinder;

    public boolean mCameraStarted = false;

    private IVRCameraManager  mIVRCameraManager;

    /**
     * This interface receives camera states.
     * Once we get the camera state, this class consume it or send it back to client.
     */
    public interface VRAndroidCameraStateCallback {
        void onCameraState(boolean isCameraReady);
    }

    /**
     * Forwards camera readiness to native code.
     */
    public VRAndroidCameraStateCallback mStateCallback = new VRAndroidCameraStateCallback() {
        public void onCameraState(boolean isCameraReady) {
            onAndroidCameraState(isCameraReady);
        }
    };

    abstract public int startCamera();
    abstract public void stopCamera();
    abstract public int getCameraImageWidth();
    abstract public int getCameraImageHeight();
    abstract public int getCameraImageType();
    abstract public int getCameraImageFormat();
    abstract public float[] getCameraIntrinsic();
    abstract public void initCameraResource();
    abstract public void releaseCameraResource();
    abstract public boolean startCameraFromNative();
    abstract public void stopCameraFromNative();

    public native void nativeInit();
    public native void nativeRelease();
    public native void onAndroidCameraState(boolean isCameraReady);
    public native void onCameraFrameAvailable(byte[] bytes, int width, int height, long time);

    /**
     * This interface receives camera callback and call to the client which turn the camera on.
     */
    public interface VRCameraCallback {
        void onFrameAvailable(byte[] bytes, int width, int height, long time);
    }

    /**
     * Frames passed to this callback go to native code unchanged.
     */
    public VRCameraCallback mCallback = new VRCameraCallback() {
        public void onFrameAvailable(byte[] bytes, int width, int height, long time) {
             onCameraFrameAvailable(bytes, width, height, time);
        }
    };

    // -------------------------------------------------------------------------------------------------------

    public boolean hasCameraBinder() {
        Log.i (TAG, "hasCameraBinder : " + mHasCameraBinder);
        return mHasCameraBinder;
    }

    /**
     * Pause and resume only record state until the service is bound. onServiceConnected then
     * reconciles the camera using the stored flags.
     */
    void onPause() {
        Log.i (TAG, "onPause mBinderReady : " + mBinderReady);
        mIsResumed = false;
        if(mBinderReady) {
            getCameraDevice();
        }
    }

    void onResume() {
        Log.i(TAG, "onResume mBinderReady : " + mBinderReady);
        mIsResumed = true;
        if(mBinderReady) {
            getCameraDevice();
        }
    }

    void onServiceConnected() {
        mBinderReady = true;
        getCameraDevice();
    }

    void onServiceDisconnected() {
        mBinderReady = false;
    }

    /**
     * One shared instance, replaced by each init call.
     */
    private static VRClientCameraManager mVRClientCameraManager;

    /**
     *  @hide this function is reserved for VrProvider to initialize VRClientCameraManager service
     *  @param[in] context to be used
     *  @param[in] ivrCameraManager the remote interface of VRClientCameraManager from VrProvider
     *  @return none
     */
    public static void initVRCameraManager(Context context, IVRCameraManager ivrCameraManager){

        // A null remote interface falls back to OldVRCameraManager.
        if(ivrCameraManager != null){
            mVRClientCameraManager = new RemoteVRCameraManager(context, ivrCameraManager);
        } else {
            // fall back to the old camera manager if the remote interface is null
            mVRClientCameraManager = new OldVRCameraManager(context, null);
        }
    }

    /**
     * @hide this function is reserved for VrProvider to async-initialize VRClientCameraManager service.
     * @param[in] context to be used
     * @param[out] future to be notified with IVRCameraManager interface pointer
     * @return none
     */
    public static void initVRCameraManagerAsync(final Context context,  CompletableFuture<IVRCameraManager> future) {
        // Runs when the future completes. The instance is assigned first because
        // initCameraResource and onServiceConnected are reached through getVRCameraManager. Only
        // the remote path initializes resources and connects; the fallback path does neither.
        future.thenAccept(new Consumer<IVRCameraManager>() {
            @Override
            public void accept(IVRCameraManager ivrCameraManager) {
                if(ivrCameraManager != null){
                    mVRClientCameraManager = new RemoteVRCameraManager(context, ivrCameraManager);
                    getVRCameraManager().initCameraResource();
                    getVRCameraManager().onServiceConnected();
                } else {
                    // fall back to the old camera manager if the remote interface is null
                    mVRClientCameraManager = new OldVRCameraManager(context, null);
                }
            }
        });
    }

    /**
     * Release the static VRClientCameraManager instance.
     * @return none
     */
    public static void releaseVRCameraManager() {
        // This only drops the reference. It neither stops the camera nor releases camera
        // resources.
        if (mVRClientCameraManager != null) {
            Log.i (TAG, "releaseVRCameraManager release static mVRClientCameraManager");
            mVRClientCameraManager = null;
        }
    }

    /**
     * Get the VRCameraManager instance to use.
     * @return VRCameraManager instance
     */
    public static VRClientCameraManager getVRCameraManager() {
        // Null before any init call or after releaseVRCameraManager, so callers must check.
        if(mVRClientCameraManager == null) {
            Log.i(TAG, "VRCameraManager instance is not ready yet");
        }
        return mVRClientCameraManager;
    }

    public VRClientCameraManager(Context context, IVRCameraManager ivrCameraManager) {
        Log.i (TAG, "VRClientCameraManager constructor");

        if(context == null) {
            throw new NullPointerException("Context is null");
        }
        mContext = context;
        mIVRCameraManager = ivrCameraManager;
    }

    /**
     * Starts the camera when it is not started, the activity is resumed and the user asked for it.
     * Stops it when it is started and either paused or no longer requested. Calls go to the shared
     * static instance, not to this object, and mCameraStarted is not changed here.
     */
    void getCameraDevice() {
        Log.i (TAG, "getCameraDevice mCameraStarted(" + mCameraStarted + "), mIsResumed(" + mIsResumed + "), mUserStarted(" +mUserStarted + ")");

        if((mCameraStarted == false) && mIsResumed && mUserStarted) {
                mVRClientCameraManager.startCamera();
                mStateCallback.onCameraState(true);
        } else if(mCameraStarted && ((mIsResumed == false) || (mUserStarted == false))) {
                mVRClientCameraManager.stopCamera();
                mStateCallback.onCameraState(false);
        } else {
                Log.w (TAG, "getCameraDevice mCameraStarted(" + mCameraStarted + "), mIsResumed(" + mIsResumed + "), mUserStarted(" +mUserStarted + ")");
        }
    }
}
