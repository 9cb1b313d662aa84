package com.htc.vr

import android.graphics.RectF

/**
 * VR Camera supported information
 */
data class VRCameraInfo (var imgFormat: ImageFormat = ImageFormat.ImageFormat_YUV_420,
                    var imgWidth: Int = 0,
                    var imgHeight: Int = 0,
                    var imgSize: Int = 0,
                    var lensInfo: List<VRCameraInfo.LensInfo> = ArrayList<VRCameraInfo.LensInfo>()) {

    /**
     * Each constant carries its integer code in value, which stays fixed if constants are
     * reordered, unlike ordinal.
     */
    enum class ImageFormat constructor(val value: Int) {
        /** YUV420 format  */
        ImageFormat_YUV_420(1)
    }

    /**
     * Each getter builds a new mutable RectF in normalized 0..1 texture coordinates, so a caller,
     * or a LensInfo default, can change its copy without changing the others.
     */
    companion object {

        /**
         * Texture rectangle for left half of full screen
         */
        @JvmStatic
        val textureRectLeftHalf: RectF
            get() = RectF(0f, 0f, 0.5f, 1f)

        /**
         * Texture rectangle for right half of full screen
         */
        @JvmStatic
        val textureRectRightHalf: RectF
            get() = RectF(0.5f, 0f, 1f, 1f)

        /**
         * Texture rectangle for full screen
         */
        @JvmStatic
        val textureRectFullScreen: RectF
            get() = RectF(0f, 0f, 1f, 1f)
    }

    /**
     * Camera intrinsic information
     */
    data class CameraIntrinsic (var focalLengthX : Float = 0f, var focalLengthY: Float = 0f,
                                var principalPointX: Float = 0f, var principalPointY: Float = 0f)

    /**
     * Camera lens information
     */
    data class LensInfo (var targetRect: RectF = VRCameraInfo.textureRectFullScreen,
                         var intrinsic: CameraIntrinsic? = null)


}
