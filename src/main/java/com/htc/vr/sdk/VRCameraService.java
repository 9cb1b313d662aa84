/*
 * Creates the camera implementation lazily on API level LOLLIPOP_MR1 or above and forwards start,
 * stop, frame size and intrinsic calls to it. Each forwarding method tries to create the instance
 * first when it is missing. A flag refuses a second start while a start has succeeded and no stop
 * has followed. onPause stops the camera, and onResume does not restart it.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * This class creates the camera instance for the running API level
 * (Lollipop mr1 and above) and forwards camera calls to it.
 */
public class VRCameraService {

    private static final String TAG = "VRCameraService";
    private VRCamera mVRCamera = null;
    /**
     * Static, so the context from the latest constructor call is the one any instance uses to
     * create its camera.
     */
    private static Context mContext = null;
    private int screenWidth;
    private int screenHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Set only when a start returns SUCCESS, and cleared by stopCamera or by a failed start.
     */
    private boolean alreadyInUse;


    public VRCameraService(Context context) {
        Log.v(TAG, "VRCameraService ctor");
        if(context != mContext)
            mContext = context;
        alreadyInUse = false;
    }

    public void clean() {
        stopCamera();
    }

    /**
     * Returns ALREADY_IN_USE without touching the camera when started, and UNKNOWN when no camera
     * instance can be created.
     */
    public int startCamera(int w, int h, VRClientCameraManager.VRCameraCallback callback)  {
        Log.d(TAG, String.format("startCamera, width = %d, height =%d", w, h));

        if(alreadyInUse) {
            return VRCamera.CAMERASTATE_ALREADY_IN_USE;
        }

        if(mVRCamera == null)
            getCameraInstance();

        int ret = VRCamera.CAMERASTATE_UNKNOWN;
        if(mVRCamera != null)
            ret = mVRCamera.startCamera(w, h, callback);

        // A failed start clears the flag, so the caller can try again.
        if(ret == VRCamera.CAMERASTATE_SUCCESS){
             alreadyInUse = true;
        } else {
             alreadyInUse = false;
        }

        Log.d(TAG, String.format ("startCamera, ret is %d", ret));
        return ret;
    }

    public void stopCamera()  {
        // The flag is cleared even when no camera instance exists.
        if(mVRCamera == null) {
            getCameraInstance();
        }

        if(mVRCamera != null) {
            Log.i (TAG, "stopCamera");
            mVRCamera.stopCamera();
        }
        alreadyInUse = false;
    }

    /**
     * Without a camera this returns the last cached width, which starts at 0.
     */
    public int getFrameWidth() {
        if(mVRCamera == null) {
            getCameraInstance();
        }

        if(mVRCamera != null) {
            screenWidth = mVRCamera.getFrameWidth();
        }

        Log.i (TAG, String.format ("getFrameWidth return frame width = %d", screenWidth));
        return screenWidth;
    }

    public int getFrameHeight() {
        if(mVRCamera == null) {
            getCameraInstance();
        }
        if(mVRCamera != null) {
            screenHeight = mVRCamera.getFrameHeight();
        }

        Log.i (TAG, String.format ("getFrameHeight return frame width = %d", screenHeight));
        return screenHeight;
    }

    public float[] getCameraIntrinsic() {
        if(mVRCamera == null) {
            getCameraInstance();
        }
        // Returns null when no camera can be created.
        if (mVRCamera == null)
            return null;
        return mVRCamera.getCameraIntrinsic();
    }
    /**
     * When the context is null or the API level is too low, mVRCamera stays null, so every later
     * call tries to create it again.
     */
    private  VRCamera getCameraInstance() {
        if(mVRCamera == null) {
            if(mContext == null) {
                Log.e (TAG, String.format("Context is null, cant create camera instance"));
                return null;
            } else {
                Log.i (TAG, String.format("API Level is %d, create Camera instance and get suitable size", Build.VERSION.SDK_INT));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mVRCamera = new VRAndroidCamera2(mContext);
                } else {
                    Log.i(TAG, String.format ("the sdk version doesn't support"));
                }
            }
        }
        return mVRCamera;
    }

    /**
     * Stops only a started camera. The caller must call startCamera again after resuming.
     */
    public void onPause(){
        Log.v(TAG, "onPause");
        if(alreadyInUse){
            stopCamera();
        }
    }

    public void onResume(){

    }
}
