/*
 * Checks how VRClientCameraManager feeds camera frames to the runtime from two sources. The first
 * is a camera the server announces after the runtime has already asked to start. The second, with
 * the server unbindable, is the device's back camera, chosen through Camera2 characteristics.
 * Frames reach the runtime through ShadowVRClientCameraManager: nextFrame polls its frames queue,
 * and its states list records the start and stop notices. startedVR sets up a fresh runtime and a
 * resumed VR before the manager singleton is read.
 */
package com.htc.vr.sdk

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import com.htc.vr.VRCameraInfo
import com.htc.vr.VRCameraInfo.CameraIntrinsic
import com.htc.vr.VRCameraInfo.LensInfo
import com.htc.vr.core.server.VRCameraStandIn
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.absent
import com.htc.vr.core.server.serve
import com.htc.vr.host.ShadowVRClientCameraManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraFeedTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The frame the runtime is handed next: its size in bytes, width and height. */
    private fun nextFrame() = ShadowVRClientCameraManager.frames.poll(5, TimeUnit.SECONDS)!!.let {
        listOf(it.bytes.size, it.width, it.height)
    }

    @Test
    fun serverCameraFeedsTheRuntimeWhileTheActivityIsResumed() {
        val server = serve(VRClientService::class.java)
        val vr = startedVR()
        val manager = VRClientCameraManager.getVRCameraManager()
        assertTrue(manager.hasCameraBinder())
        // The runtime asks for the camera before the server has announced one.
        assertTrue(manager.startCameraFromNative())
        val camera = VRCameraStandIn(VRCameraInfo(imgWidth = 64, imgHeight = 48, lensInfo = listOf(
            LensInfo(RectF(0f, 0f, 0.5f, 1f), CameraIntrinsic(1f, 2f, 3f, 4f)),
            LensInfo(RectF(0.5f, 0f, 1f, 1f), CameraIntrinsic(5f, 6f, 7f, 8f)))))
        // Plugging the camera announces its info: width 64, height 48, and both lenses' intrinsics
        // joined in lens order, 1 to 4 then 5 to 8.
        server.cameras.plug(camera)
        assertEquals(listOf(64, 48, 2), listOf(manager.cameraImageWidth, manager.cameraImageHeight, manager.cameraImageType))
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f), manager.cameraIntrinsic, 0f)
        camera.feed()
        assertEquals(listOf(64 * 48 * 3 / 2, 64, 48), nextFrame())

        // Pausing stops the camera and resuming starts it again; the runtime hears each.
        vr.onPause()
        // Pausing releases the camera's surfaces and resume gives it one again; the runtime is
        // told false, then true.
        assertTrue(camera.surfaces.isEmpty())
        vr.onResume()
        assertEquals(1, camera.surfaces.size)
        assertEquals(listOf(false, true), ShadowVRClientCameraManager.states)

        manager.stopCameraFromNative()
        assertTrue(camera.surfaces.isEmpty())
    }

    /**
     * Builds characteristics with a facing, an optional LENS_INTRINSIC_CALIBRATION and one
     * YUV_420_888 output configuration per size. The StreamConfigurationMap's other lists stay
     * empty or null.
     */
    private fun characteristics(facing: Int, intrinsic: FloatArray?, vararg sizes: Pair<Int, Int>) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val shadow = shadowOf(it)
            shadow.set(CameraCharacteristics.LENS_FACING, facing)
            intrinsic?.let { values -> shadow.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, values) }
            val configurations = sizes.map { (w, h) -> StreamConfiguration(ImageFormat.YUV_420_888, w, h, false) }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(
                configurations.toTypedArray(), arrayOf(), arrayOf(), null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false, false))
        }

    @Test
    fun withoutServerTheDevicesBackCameraFeedsTheRuntimeAtItsBestSizeOnceAllowed() {
        absent(VRClientService::class.java)
        val device = shadowOf(app.getSystemService(CameraManager::class.java))
        // Camera 0 faces front and is passed over; camera 1 faces back and offers five sizes.
        device.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_FRONT, null, 640 to 480))
        val intrinsic = floatArrayOf(500f, 501f, 320f, 240f, 0f)
        device.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_BACK, intrinsic,
            3840 to 2160, 1920 to 1200, 1600 to 900, 1440 to 1080, 1280 to 720))
        // Camera permission is denied before start, so startCamera reports
        // CAMERASTATE_PERMISSION_DENIED and leaves mCameraStarted false.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        startedVR()
        val manager = VRClientCameraManager.getVRCameraManager()
        assertFalse(manager.hasCameraBinder())
        // From the five sizes offered, the pick is 1440 by 1080, not the largest of them.
        assertEquals(listOf(1440, 1080, 1), listOf(manager.cameraImageWidth, manager.cameraImageHeight, manager.cameraImageType))
        assertArrayEquals(intrinsic, manager.cameraIntrinsic, 0f)

        assertEquals(VRCamera.CAMERASTATE_PERMISSION_DENIED, manager.startCamera())
        assertFalse(manager.mCameraStarted)
        // Once granted, startCameraFromNative opens the camera, and the first frame holds
        // 1440*1080*3/2 = 2332800 bytes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(manager.startCameraFromNative())
        assertEquals(listOf(1440 * 1080 * 3 / 2, 1440, 1080), nextFrame())
        manager.stopCameraFromNative()
        assertFalse(manager.mCameraStarted)
    }
}
