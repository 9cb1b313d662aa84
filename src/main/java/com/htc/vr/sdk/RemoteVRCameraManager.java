/*
 * Serves the runtime's camera calls from a camera held by the VR server, reached through the
 * IVRCameraManager binder. initCameraResource asks for the first camera asynchronously, and start
 * and stop may come before that camera arrives. mUserStarted records what native code asked for,
 * and the acquire callback acts on it. startCamera and stopCamera lock this object and own a
 * HandlerThread and an ImageReader, which exist only while mCameraStarted is true.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.htc.vr.VRCameraInfo;
import com.htc.vr.client.VRCameraManager;
import com.htc.vr.core.IVRCameraManager;

import java.util.List;
import java.util.function.Consumer;

/**
 * The camera of the VR server: the first camera it offers, described by its VRCameraInfo. Its
 * frames arrive in an ImageReader surface attached to that camera and go on to the runtime.
 */
public class RemoteVRCameraManager extends VRClientCameraManager {
    private static final String TAG = "RemoteVRCameraManager";

    private final VRCameraManager mCameraManager;
    /**
     * The acquire callback writes this and the getters read it without the lock, hence volatile;
     * it is null until a camera arrives and again after release.
     */
    private volatile com.htc.vr.client.VRCamera mCamera = null;
    private volatile VRCameraInfo mCameraInfo = null;
    private HandlerThread mThread = null;
    private ImageReader mImageReader = null;

    public RemoteVRCameraManager(Context context, IVRCameraManager manager) {
        super(context, manager);
        mHasCameraBinder = true;
        mCameraManager = new VRCameraManager(manager);
        nativeInit();
    }

    /**
     * Waits, without blocking, for the server's first camera and reads its info; a start asked
     * for before then is made when it arrives.
     */
    @Override
    public void initCameraResource() {
        mCameraManager.acquireFirst().thenAccept(new Consumer<com.htc.vr.client.VRCamera>() {
            @Override
            public void accept(com.htc.vr.client.VRCamera camera) {
                // mCameraInfo is written before mCamera. Both are volatile and startCamera reads
                // mCamera first, so whenever it sees the camera it also sees its info.
                mCameraInfo = camera.getVRCameraInfo();
                mCamera = camera;
                Log.i(TAG, "camera available " + mCameraInfo);
                // The lock makes the check and the start one step with respect to startCamera and
                // stopCamera. Example: startCameraFromNative before the camera arrives gets
                // SERVICE_NOT_FOUND but leaves mUserStarted true, so this block starts the camera.
                synchronized (RemoteVRCameraManager.this) {
                    if (mUserStarted && !mCameraStarted) {
                        startCamera();
                    }
                }
            }
        });
    }

    @Override
    public void releaseCameraResource() {
        // Stops first, so the surface is detached while mCamera is still set; after mCamera is
        // cleared, a later startCamera reports no camera.
        stopCamera();
        mCameraManager.close();
        mCamera = null;
        nativeRelease();
    }

    @Override
    public synchronized int startCamera() {
        com.htc.vr.client.VRCamera camera = mCamera;
        VRCameraInfo info = mCameraInfo;
        if (camera == null || info == null) {
            Log.w(TAG, "startCamera: no camera yet");
            // The state codes come from this package's VRCamera, not from the client VRCamera held
            // in mCamera, which is why the latter is fully qualified.
            return VRCamera.CAMERASTATE_SERVICE_NOT_FOUND;
        }
        if (mCameraStarted) {
            return VRCamera.CAMERASTATE_ALREADY_IN_USE;
        }
        if (info.getImgWidth() <= 0 || info.getImgHeight() <= 0) {
            return VRCamera.CAMERASTATE_CONFIGURATION_ERROR;
        }
        mThread = new HandlerThread(TAG);
        mThread.start();
        mImageReader = VRAndroidCamera2.newFrameReader(info.getImgWidth(), info.getImgHeight(), ImageFormat.YUV_420_888,
                new Handler(mThread.getLooper()), () -> mCallback);
        camera.attachSurface(mImageReader.getSurface());
        mCameraStarted = true;
        Log.i(TAG, "startCamera " + info.getImgWidth() + "x" + info.getImgHeight());
        return VRCamera.CAMERASTATE_SUCCESS;
    }

    @Override
    public synchronized void stopCamera() {
        if (!mCameraStarted) {
            return;
        }
        com.htc.vr.client.VRCamera camera = mCamera;
        if (camera != null) {
            // Detached before the reader closes, so the camera no longer targets a surface that is
            // being released.
            camera.detachSurface();
        }
        mImageReader.close();
        mImageReader = null;
        mThread.quitSafely();
        mThread = null;
        mCameraStarted = false;
        Log.i(TAG, "stopCamera");
    }

    @Override
    public boolean startCameraFromNative() {
        Log.i(TAG, "startCameraFromNative");
        // Set before startCamera, so a camera that arrives later is still started; returns true
        // whatever startCamera reports.
        mUserStarted = true;
        startCamera();
        return true;
    }

    @Override
    public void stopCameraFromNative() {
        Log.i(TAG, "stopCameraFromNative");
        // Cleared first, so the acquire callback won't start a camera that arrives after this.
        mUserStarted = false;
        stopCamera();
    }

    @Override
    public int getCameraImageWidth() {
        VRCameraInfo info = mCameraInfo;
        return info != null ? info.getImgWidth() : 0;
    }

    @Override
    public int getCameraImageHeight() {
        VRCameraInfo info = mCameraInfo;
        return info != null ? info.getImgHeight() : 0;
    }

    /**
     * The number of lenses in one frame: 1 for a single view, 2 for side-by-side stereo.
     */
    @Override
    public int getCameraImageType() {
        VRCameraInfo info = mCameraInfo;
        // Example: two lenses give 2; one lens, or no info yet, gives 1.
        return (info != null && info.getLensInfo().size() > 1) ? 2 : 1;
    }

    @Override
    public int getCameraImageFormat() {
        return ImageFormat.YUV_420_888;
    }

    /**
     * fx, fy, cx, cy of each lens that reports them, lens after lens; null when none does.
     */
    @Override
    public float[] getCameraIntrinsic() {
        VRCameraInfo info = mCameraInfo;
        if (info == null) {
            return null;
        }
        List<VRCameraInfo.LensInfo> lenses = info.getLensInfo();
        float[] values = new float[lenses.size() * 4];
        int n = 0;
        for (VRCameraInfo.LensInfo lens : lenses) {
            VRCameraInfo.CameraIntrinsic intrinsic = lens.getIntrinsic();
            if (intrinsic != null) {
                values[n++] = intrinsic.getFocalLengthX();
                values[n++] = intrinsic.getFocalLengthY();
                values[n++] = intrinsic.getPrincipalPointX();
                values[n++] = intrinsic.getPrincipalPointY();
            }
        }
        // Lenses without intrinsics are skipped, not zero-filled. Example: two lenses with only
        // the second reporting give four values, and the array is trimmed to n.
        return n == 0 ? null : java.util.Arrays.copyOf(values, n);
    }
}
