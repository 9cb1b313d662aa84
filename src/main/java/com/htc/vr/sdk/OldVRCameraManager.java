/*
 * Camera manager that answers frame-size and intrinsic queries, and starts or stops the camera,
 * through a VRCameraService created in its constructor. Its resource init and release steps do
 * nothing. The native entry points record the request in mUserStarted, then call startCamera or
 * stopCamera. Those keep mCameraStarted in step with the service's outcome.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

public class OldVRCameraManager extends VRClientCameraManager {
    private static final String TAG = "OldVRCameraManager";

    private VRCameraService mVRCameraService;

    public OldVRCameraManager(Context context, IVRCameraManager manager) {
        super(context, manager);
        // Marks this manager as having no camera binder; frame data comes from mVRCameraService.
        mHasCameraBinder = false;
        mVRCameraService = new VRCameraService(context);
        nativeInit();
    }

    @Override
    public int getCameraImageWidth() {
        return mVRCameraService.getFrameWidth();
    }

    @Override
    public int getCameraImageHeight() {
        return mVRCameraService.getFrameHeight();
    }

    @Override
    public int getCameraImageType() {
        // A fixed value, independent of the service state.
        return 1;
    }

    @Override
    public int getCameraImageFormat() {
        return ImageFormat.YUV_420_888;
    }


    @Override
    public float[] getCameraIntrinsic() {
        return mVRCameraService.getCameraIntrinsic();
    }

    @Override
    public void initCameraResource() {
        //Nothing to do for OldVRCameraManager
    }

    @Override
    public void releaseCameraResource() {
        //Nothing to do for OldVRCameraManager
    }

    @Override
    public int startCamera() {
        // Requests the service's own frame width and height, and passes the inherited mCallback to
        // receive frames.
        int ret = mVRCameraService.startCamera(mVRCameraService.getFrameWidth(), mVRCameraService.getFrameHeight(), mCallback);

        // Success and already-in-use both leave the camera running
        boolean isSuccess = ((ret == VRCamera.CAMERASTATE_SUCCESS) ||
                (ret == VRCamera.CAMERASTATE_ALREADY_IN_USE));

        // Any other code clears mCameraStarted, even if it was set before.
        if (isSuccess) {
            mCameraStarted = true;
        } else {
            mCameraStarted = false;
        }

        Log.i(TAG, "startCamera ret :" + ret);

        // The raw code is returned, so callers can tell success from already-in-use although both
        // set mCameraStarted.
        return ret;
    }

    @Override
    public boolean startCameraFromNative() {
        Log.i(TAG, "startCameraFromNative");
        mUserStarted = true;
        startCamera();

        // Reports true whatever code startCamera gave; the actual outcome shows only in
        // mCameraStarted and the log.
        return true;
    }

    @Override
    public void stopCamera() {
        mVRCameraService.stopCamera();
        // Cleared unconditionally after asking the service to stop, with no return code checked.
        mCameraStarted = false;
    }

    @Override
    public void stopCameraFromNative() {
        Log.i(TAG, "stopCameraFromNative");
        mUserStarted = false;
        stopCamera();
    }
}
