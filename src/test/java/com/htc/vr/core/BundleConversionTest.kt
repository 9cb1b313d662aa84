/*
 * Round-trips a VRCameraInfo through toBundle and fromBundle, and checks that putBundle refuses a
 * value type it cannot store.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.os.Bundle
import com.htc.vr.VRCameraInfo
import com.htc.vr.ext.fromBundle
import com.htc.vr.ext.toBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleConversionTest {
    @Test
    fun cameraInfoWithLensesSurvivesBundleRoundTrip() {
        val info = VRCameraInfo(
            imgWidth = 1280, imgHeight = 480, imgSize = 921600,
            lensInfo = listOf(
                VRCameraInfo.LensInfo(VRCameraInfo.textureRectLeftHalf,
                    VRCameraInfo.CameraIntrinsic(400f, 401f, 320f, 240f)),
                VRCameraInfo.LensInfo(VRCameraInfo.textureRectRightHalf, null)
            )
        )

        val back = VRCameraInfo.fromBundle(info.toBundle())

        assertEquals(1280, back.imgWidth)
        assertEquals(921600, back.imgSize)
        assertEquals(2, back.lensInfo.size)
        // The named texture rects come back as plain RectF values: the left half is (0, 0, 0.5, 1)
        // and the right half is (0.5, 0, 1, 1).
        assertEquals(RectF(0f, 0f, 0.5f, 1f), back.lensInfo[0].targetRect)
        assertEquals(VRCameraInfo.CameraIntrinsic(400f, 401f, 320f, 240f), back.lensInfo[0].intrinsic)
        assertEquals(RectF(0.5f, 0f, 1f, 1f), back.lensInfo[1].targetRect)
    }

    @Test
    fun unsupportedValueIsRejected() {
        // A local class with no supported conversion makes putBundle throw a RuntimeException
        // instead of storing it.
        class NotData(val x: Int)
        assertThrows(RuntimeException::class.java) {
            BundleHelper.putBundle(Bundle(), "x", NotData(1))
        }
    }
}
