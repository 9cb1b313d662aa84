/*
 * Implements VRCamera on the device's own camera through Camera2. The constructor picks the camera
 * id, its intrinsics and a frame size. startCamera opens the device on a private HandlerThread,
 * and the state callback then builds a capture session whose repeating preview request feeds an
 * ImageReader. Each frame is converted to packed I420 and handed to the current callback, and
 * stopCamera tears down the session, the device, the reader and the thread in that order.
 */
package com.htc.vr.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * The device's own camera through Camera2: the first back-facing camera (else the first one),
 * its largest YUV size within 1920x1080, frames handed on as I420 bytes.
 */
public class VRAndroidCamera2 extends VRCamera {
    private static final String TAG = "VRAndroidCamera2";

    /**
     * Null when the system has no camera service; then no camera is chosen and startCamera reports
     * CAMERASTATE_SERVICE_NOT_FOUND.
     */
    private CameraManager mCameraManager;
    private String mCameraId = null;
    private float[] mIntrinsic = null;
    private HandlerThread mThread = null;
    /**
     * Handler on mThread; openCamera, the session callbacks and every frame callback run on it,
     * not on the caller's thread.
     */
    private Handler mHandler = null;
    private ImageReader mImageReader = null;
    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mSession = null;

    public VRAndroidCamera2(Context context) {
        super(context);
        mImageFormat = ImageFormat.YUV_420_888;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Choosing in the constructor means getFrameWidth, getFrameHeight and getCameraIntrinsic
        // have answers before the camera is ever started.
        chooseCamera();
    }

    private void chooseCamera() {
        if (mCameraManager == null) {
            return;
        }
        try {
            String[] ids = mCameraManager.getCameraIdList();
            for (String id : ids) {
                Integer facing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING may be absent, hence the null check; the first back-facing id wins.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = id;
                    break;
                }
            }
            // With no back camera, the first listed id is used whatever way it faces; an empty
            // list leaves mCameraId null.
            if (mCameraId == null && ids.length > 0) {
                mCameraId = ids[0];
            }
            if (mCameraId == null) {
                return;
            }
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            mIntrinsic = characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A missing configuration map gives null sizes, and chooseSize then leaves
            // suitableWidth and suitableHeight unchanged.
            Size[] sizes = map != null ? map.getOutputSizes(mImageFormat) : null;
            chooseSize(sizes);
        } catch (CameraAccessException e) {
            Log.e(TAG, "chooseCamera() e = " + e);
        }
    }

    // The size nearest to the maximum preview size among those within it.
    private void chooseSize(Size[] sizes) {
        // Starts above any distance, so the first size within bounds is taken. A later size
        // replaces it only when strictly nearer, so ties keep the earlier entry. If no size fits
        // the bounds, suitableWidth and suitableHeight are left as they were.
        int best = Integer.MAX_VALUE;
        if (sizes == null) {
            return;
        }
        for (Size size : sizes) {
            if (size.getWidth() > MAX_PREVIEW_WIDTH || size.getHeight() > MAX_PREVIEW_HEIGHT) {
                continue;
            }
            int distance = abs(size.getWidth(), MAX_PREVIEW_WIDTH) + abs(size.getHeight(), MAX_PREVIEW_HEIGHT);
            if (distance < best) {
                best = distance;
                suitableWidth = size.getWidth();
                suitableHeight = size.getHeight();
            }
        }
        Log.i(TAG, "suitable size " + suitableWidth + "x" + suitableHeight);
    }

    @Override
    public int getFrameWidth() {
        return suitableWidth;
    }

    @Override
    public int getFrameHeight() {
        return suitableHeight;
    }

    /**
     * The lens's fx, fy, cx, cy and skew; null when the camera does not report them.
     */
    @Override
    public float[] getCameraIntrinsic() {
        return mIntrinsic;
    }

    /**
     * Opens the camera and streams reqw x reqh frames to callback. The opening finishes
     * asynchronously; the result only says whether it could start.
     */
    @Override
    public int startCamera(int reqw, int reqh, VRClientCameraManager.VRCameraCallback callback) {
        // The checks run in this order, so a missing camera is reported before a missing
        // permission, and both before bad dimensions.
        if (mCameraManager == null || mCameraId == null) {
            return CAMERASTATE_SERVICE_NOT_FOUND;
        }
        if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return CAMERASTATE_PERMISSION_DENIED;
        }
        if (reqw <= 0 || reqh <= 0) {
            return CAMERASTATE_CONFIGURATION_ERROR;
        }
        // The reader uses the requested size, not the suitableWidth by suitableHeight that
        // chooseSize found.
        mWidth = reqw;
        mHeight = reqh;
        mCameraCallback = callback;
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The supplier reads mCameraCallback at each frame, so once stopCamera sets it to null,
        // any frame still queued is dropped.
        mImageReader = newFrameReader(mWidth, mHeight, mImageFormat, mHandler, () -> mCameraCallback);
        try {
            mCameraManager.openCamera(mCameraId, mStateCallback, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "startCamera() e = " + e);
            // stopCamera also quits the thread and closes the reader made just above, so a failed
            // start leaves nothing running.
            stopCamera();
            return CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
        } catch (SecurityException e) {
            Log.e(TAG, "startCamera() e = " + e);
            stopCamera();
            return CAMERASTATE_PERMISSION_DENIED;
        }
        return CAMERASTATE_SUCCESS;
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            try {
                // One output surface, the reader's; the session and the repeating request both
                // target it.
                camera.createCaptureSession(Collections.singletonList(mImageReader.getSurface()),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                mSession = session;
                                try {
                                    CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    builder.addTarget(mImageReader.getSurface());
                                    // The capture callback is null, so frames arrive only through
                                    // the reader's listener. A failure here is only logged, and
                                    // the caller, already told of success, gets no frames.
                                    session.setRepeatingRequest(builder.build(), null, mHandler);
                                } catch (CameraAccessException | IllegalStateException e) {
                                    Log.e(TAG, "setRepeatingRequest() e = " + e);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Log.e(TAG, "onConfigureFailed");
                            }
                        }, mHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                Log.e(TAG, "createCaptureSession() e = " + e);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "onDisconnected");
            // Closing the device on a disconnect or an error frees the camera; mSession is left
            // for stopCamera to close.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    @Override
    public void stopCamera() {
        // Resources are closed in the reverse order of their creation, and each field is nulled,
        // so a second call does nothing more.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mThread != null) {
            // quitSafely lets messages already queued run before the looper stops, so a frame
            // being delivered finishes first.
            mThread.quitSafely();
            mThread = null;
            mHandler = null;
        }
        mCameraCallback = null;
    }

    /**
     * An ImageReader whose frames, as I420 bytes, go to the callback {@code callback} gives at that
     * moment; a null callback drops the frame.
     */
    static ImageReader newFrameReader(int width, int height, int format, Handler handler,
                                      Supplier<VRClientCameraManager.VRCameraCallback> callback) {
        // maxImages is 2. acquireLatestImage discards older frames, and closing each image in
        // finally returns its buffer even if the callback throws, so the reader does not run out.
        ImageReader reader = ImageReader.newInstance(width, height, format, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                try {
                    VRClientCameraManager.VRCameraCallback target = callback.get();
                    if (target != null) {
                        target.onFrameAvailable(toI420(image), image.getWidth(), image.getHeight(), image.getTimestamp());
                    }
                } finally {
                    image.close();
                }
            }
        }, handler);
        return reader;
    }

    /**
     * Copies a YUV_420_888 image into I420 bytes: the Y plane, then U, then V, rows without
     * padding.
     */
    private static byte[] toI420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // For 640x480 that is 307200 Y bytes plus 76800 U bytes and 76800 V bytes, 460800 in all.
        byte[] out = new byte[width * height * 3 / 2];
        int offset = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            // Planes 1 and 2 are U and V at half width and half height; pixelStride skips
            // interleaved chroma bytes and rowStride skips row padding.
            int w = p == 0 ? width : width / 2;
            int h = p == 0 ? height : height / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    out[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        return out;
    }
}
