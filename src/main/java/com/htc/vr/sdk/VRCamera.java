package com.htc.vr.sdk;

import android.content.Context;

/**
 * <p> The {@link VRCamera} is used in controlling camera settings and camera callback.
 * <p> Its main features is that:
 * <ul>
 * <li> We can get the camera service status.
 * <li> Get frame width/height.
 * <li> Get camera intrinsic parameters.
 * </ul>
 *
 * <p> Status:
 * <ul>
 * <li> {@link VRCamera#CAMERASTATE_SUCCESS} Camera turned on.
 * <li> {@link VRCamera#CAMERASTATE_SERVICE_NOT_FOUND} Camera service not found.
 * <li> {@link VRCamera#CAMERASTATE_CONFIGURATION_ERROR} Camera configuration error.
 * <li> {@link VRCamera#CAMERASTATE_PERMISSION_DENIED} Context does not has the permission to camera service.
 * <li> {@link VRCamera#CAMERASTATE_CAN_NOT_LOCK_CAMERA} Camera can not be locked.
 * <li> {@link VRCamera#CAMERASTATE_CAMERA_ACCESS_EXCEPTION} Camera Access exception.
 * <li> {@link VRCamera#CAMERASTATE_CAN_NOT_FIND_JAVA_CLASS} Java class not found.
 * <li> {@link VRCamera#CAMERASTATE_ALREADY_IN_USE} Camera already in use.
 * <li> {@link VRCamera#CAMERASTATE_UNKNOWN} Camera unknown state.
 * </ul>
 */
public abstract class VRCamera {

    public static final int CAMERASTATE_SUCCESS = 0;
    public static final int CAMERASTATE_SERVICE_NOT_FOUND = 1;
    public static final int CAMERASTATE_CONFIGURATION_ERROR = 2;
    public static final int CAMERASTATE_PERMISSION_DENIED = 3;
    public static final int CAMERASTATE_CAN_NOT_LOCK_CAMERA = 4;
    public static final int CAMERASTATE_CAMERA_ACCESS_EXCEPTION = 5;
    public static final int CAMERASTATE_CAN_NOT_FIND_JAVA_CLASS = 6;
    public static final int CAMERASTATE_ALREADY_IN_USE = 7;
    /**
     * Kept apart from the sequential codes 0 to 7.
     */
    public static final int CAMERASTATE_UNKNOWN = 99;

    protected static final int MAX_PREVIEW_WIDTH = 1920;
    protected static final int MAX_PREVIEW_HEIGHT = 1080;
    private static final String TAG = "VRCamera";
    protected int suitableWidth;
    protected int suitableHeight;
    protected int mImageFormat;
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected Context mContext;
    protected VRClientCameraManager.VRCameraCallback mCameraCallback = null;

    /**
     * Get current frame width.
     * @return frame width
     */
    abstract public int getFrameWidth();

    /**
     * Get current frame height.
     * @return frame height
     */
    abstract public int getFrameHeight();

    /**
     * Get camera intrinsic parameters.
     * @return camera intrinsic value
     */
    abstract public float[] getCameraIntrinsic();

    /**
     * Returns one of the CAMERASTATE codes. VRCameraService treats only CAMERASTATE_SUCCESS as the
     * camera being in use.
     */
    abstract public int startCamera(int reqw, int reqh, VRClientCameraManager.VRCameraCallback callback);
    abstract public void stopCamera();

    /**
     * A null context is rejected here, so subclasses can use mContext without checking it.
     */
    public VRCamera(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        mContext = context;
    }

    /**
     * Distance between two ints without Math.abs. For example, abs(1280, 1920) and abs(1920, 1280)
     * both give 640.
     */
    protected int abs(int a, int b) {
        if (a > b)
            return a - b;
        else
            return b - a;
    }

    /**
     * Frames here carry an int format. The callback this class actually holds,
     * VRClientCameraManager.VRCameraCallback, passes a long time instead.
     */
    public interface VRCameraCallback {
        void onFrameAvailable(byte[] bytes, int width, int height, int format);
    }
}
