package com.htc.vr.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.absent
import com.htc.vr.host.ShadowProcess
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VRTest {

    @Test
    fun callsBeforeTheDecoratorConnectsAreReplayedOnThePlatform() {
        // No VR server: binding it fails, as on a device without the server app.
        freshRuntime()
        absent(VRClientService::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val vr = VR(activity)
        val view = View(activity)

        vr.onCreate(null)
        vr.onStart()
        vr.onResume()
        vr.setPresentView(view)
        // Until the looper runs the connection attempt, every call lands on the deferred platform,
        // so the presented view is not attached yet.
        assertTrue(vr.mVRPlatform is DeferredVRPlatform)
        assertNull(view.parent)

        // Running the queued main-thread work lets the failed bind finish; only then is the real
        // platform in place and the held calls replayed.
        shadowOf(Looper.getMainLooper()).idle()

        val platform = vr.mVRPlatform as WvrVRPlatform
        // Replayed in call order: onCreate gave the overlay host its activity, then onResume
        // resumed it, then the view was presented.
        val overlay = platform.mConnector as VROverlayServiceManagerDecorator
        assertTrue(overlay.isResumed)
        assertSame(view, content.getChildAt(0))
        // With the bind failed, the camera manager is the OldVRCameraManager.
        assertTrue(VRClientCameraManager.getVRCameraManager() is OldVRCameraManager)

        // Once connected, calls reach the platform at once.
        val next = View(activity)
        vr.setPresentView(next)
        assertSame(next, content.getChildAt(0))
    }

    @Test
    fun withTheServerTheRuntimeListenerHearsTheRuntimeAndDestroyEndsTheProcess() {
        val host = VRHost()
        val vr = VR(Robolectric.buildActivity(Activity::class.java).create().get())
        val heard = mutableListOf<String>()
        vr.setRuntimeEventListener(object : VR.OnRuntimeEventListener {
            override fun onVrEnvironmentVerifyCompleted(hasExternalDisplay: Boolean) { heard += "verified $hasExternalDisplay" }
            override fun onNativeReady() { heard += "native ready" }
            override fun onConfigChanged(config: Bundle) { heard += "config ${config.getString("k")}" }
        })
        host.vr = vr
        vr.onCreate(null)
        vr.onStart()
        vr.onResume()
        host.idle()
        assertTrue(vr.mVRPlatform is WvrVRPlatform)

        // Each clientReady is the server answering the connection; the first gives "verified
        // false" and "native ready".
        host.clientReady()
        vr.onConfigChanged(Bundle().apply { putString("k", "v") })
        // The second answer adds nothing, so the listener holds exactly three entries and the
        // config change stays between them.
        host.clientReady()
        assertEquals(listOf("verified false", "native ready", "config v"), heard)

        vr.onPause()
        vr.onStop()
        // Ending the process surfaces in the test as a thrown ShadowProcess.Killed.
        assertThrows(ShadowProcess.Killed::class.java) { vr.onDestroy() }
    }

    @Test
    fun startActivityRunsAfterTheFadeOut() {
        val vr = VRHost().start().vr
        VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY, 200)
        var started = false
        vr.doVRStartActivity { started = true }
        // With a 200 ms fade, the action has not run at 199 ms and runs at exactly 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertFalse(started)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(started)
    }

    @Test
    fun configAndControllerModelComeFromTheServices() {
        val host = VRHost()
        host.config.values["k"] = "v"
        val zip = File(host.server.assets.root, "controller/3.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use {
            // The "../outside" entry points outside the model folder; only "model.obj" comes back
            // from getControllerModel.
            for (name in listOf("model.obj", "../outside")) {
                it.putNextEntry(ZipEntry(name))
                it.write(name.toByteArray())
            }
        }
        val vr = host.start().vr

        // A key the config service lacks reads as null, not as an empty string.
        assertEquals(listOf("v", null), listOf(vr.getConfigData("k"), vr.getConfigData("none")))
        assertEquals("v", vr.getConfigBundle("k")!!.getString("k"))
        // The descriptor covers the whole zip for controller 3, so its length equals the file's.
        assertEquals(zip.length(), vr.getControllerModelFileDescriptor(3)!!.use { it.length })
        val model = host.platform.getControllerModel(3)!!
        assertEquals(mapOf("model.obj" to "model.obj"), model.mapValues { String(it.value) })
        // No zip exists for controller 4, so its model is null.
        assertNull(host.platform.getControllerModel(4))
    }
}
