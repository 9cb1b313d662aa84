package com.htc.vr.unity

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.host.ShadowProcess
import com.htc.vr.ime.client.IMEManager
import com.htc.vr.ime.client.installImeApp
import com.htc.vr.ime.manager.IMEManagerService
import com.htc.vr.permission.client.GrantedResult
import com.htc.vr.sdk.VRActivityComplexDecorator
import com.htc.vr.sdk.VRHost
import com.htc.vr.sdk.VRPlatform
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

/** WVRUnityVRActivity as Android (Robolectric) runs it, with the other apps' stand-ins: J1-J6, J10. */
@RunWith(RobolectricTestRunner::class)
class WVRUnityVRActivityTest {
    private val host = VRHost()

    private fun surface(state: String) = "UnitySendMessage [WaveVR].signalSurfaceState($state)"

    /** Launched, and the server's answer in: the VR environment is verified. */
    private fun started() = host.launch().also { host.idle() }

    @Test
    fun unityIsPresentedAndToldTheSurfaceState() {
        val activity = started().get()
        host.surface(activity, 2880 to 1600)
        host.surface(activity, 1600 to 2880)
        host.surface(activity, null)

        // Trace: 2880x1600 is landscape, giving CREATED then CHANGED_RIGHT; 1600x2880 gives
        // CREATED again then CHANGED_WRONG; dropping the surface gives DESTROYED.
        assertEquals(listOf("resume", surface("CREATED"), surface("CHANGED_RIGHT"), surface("CREATED"),
            surface("CHANGED_WRONG"), surface("DESTROYED"), "pause"), host.unity())
    }

    /** Input, memory and configuration calls as Android makes them; true when generic motion is consumed. */
    private fun poke(activity: WVRUnityVRActivity): Boolean {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        // This constructor makes an ACTION_MULTIPLE event carrying the characters "ab".
        activity.dispatchKeyEvent(KeyEvent(0, "ab", 0, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        activity.onLowMemory()
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        // The joystick source routes the move through generic motion dispatch.
        val motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0).apply { source = InputDevice.SOURCE_JOYSTICK }
        return activity.dispatchGenericMotionEvent(motion)
    }

    @Test
    fun unityIsGatedUntilTheVrEnvironmentIsVerified() {
        val app = host.launch()
        app.get().onWindowFocusChanged(true)
        // Before verification generic motion is still reported as consumed, yet nothing reaches
        // Unity.
        assertTrue(poke(app.get()))
        app.pause().resume()
        assertEquals(listOf<String>(), host.unity())

        host.idle()
        // Once verified, the focus given earlier is passed on with its value, and only the current
        // resumed state, not the earlier pause and resume.
        assertEquals(listOf("windowFocusChanged true", "resume"), host.unity())
        app.pause().resume()
        poke(app.get())
        // Only first words are compared: two key events, the "ab" event and the touch give four
        // injectEvent calls, then lowMemory, configurationChanged and the joystick motion.
        assertEquals(listOf("windowFocusChanged", "resume", "pause", "resume", "injectEvent", "injectEvent",
            "injectEvent", "injectEvent", "lowMemory", "configurationChanged", "injectEvent"),
            host.unity().map { it.substringBefore(' ') })
    }

    @Test
    fun oemConfigReachesUnityOnlyWhenNewOrChanged() {
        val app = started()
        val activity = app.get()
        var told = 0
        activity.setOEMChangedCB { told++ }
        val configs = listOf(
            "controller_property" to "a", "controller_property" to "a", "battery_indicator" to "b",
            "controller_property" to "c", "other" to "d", "controller_singleBeam" to "e")
        val counts = configs.map { (key, value) ->
            activity.onConfigChanged(Bundle().apply { putString(key, value) })
            told
        }
        // Trace: "a" is new, giving 1; "a" again, 1; battery "b" is new, 2; "c" changes the
        // property, 3; "other" is not forwarded, 3; singleBeam is new, 4.
        assertEquals(listOf(1, 1, 2, 3, 3, 4), counts)

        host.config.values["controller_property"] = "service"
        host.config.values["other"] = "service"
        // The property Unity last received, "c", wins over the service's value; "other" is read
        // from the service; an unknown key gives "".
        assertEquals(listOf("c", "service", ""), listOf("controller_property", "other", "none").map { activity.getJsonRawData(it) })
        // The service's change reaches Unity at the next resume, and only once.
        assertEquals(listOf(5, 5, 5), (1..3).map { app.pause().resume(); told })
    }

    @Test
    fun permissionResultIsHandedToUnity() {
        val activity = host.launch().get()
        val results = mutableListOf<GrantedResult>()
        activity.setRequestPermissionCallback { results += it }
        val permissions = arrayOf("a", "b", "c")
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, 5))

        assertArrayEquals(permissions, results.single().permissions)
        // Result 5 is neither granted nor denied and counts as not granted.
        assertArrayEquals(booleanArrayOf(true, false, false), results.single().granted)
    }

    @Test
    fun displayChangeFinishesTheActivityWhenTheMirrorWorkaroundIsOn() {
        host.config.values["mirror_screen_setting"] = """{"workaround1":1}"""
        val paused = started().pause()
        ShadowDisplayManager.addDisplay("w100dp-h100dp")
        host.idle()
        // A display added while the activity is paused finishes it once the server's answer with
        // the setting is delivered.
        assertTrue(paused.get().isFinishing)

        val resumed = started()
        val display = ShadowDisplayManager.addDisplay("w100dp-h100dp")
        ShadowDisplayManager.removeDisplay(display)
        host.idle()
        assertFalse(resumed.get().isFinishing)
        // While resumed the change waits; the pause then finishes the activity, ends the process
        // and starts an intent equal to its own.
        assertThrows(ShadowProcess.Killed::class.java) { resumed.pause() }
        assertTrue(resumed.get().isFinishing)
        assertTrue(resumed.get().intent.filterEquals(shadowOf(host.app).nextStartedActivity))
    }

    @Test
    fun displayChangeBeforeTheMirrorSettingFinishesOnceItArrives() {
        host.config.values["mirror_screen_setting"] = """{"workaround1":1}"""
        val display = ShadowDisplayManager.addDisplay("w100dp-h100dp")
        // The display exists before launch, so each change, an add or a remove, happens before the
        // mirror setting has arrived.
        for (change in listOf<() -> Unit>({ ShadowDisplayManager.addDisplay("w100dp-h100dp") }, { ShadowDisplayManager.removeDisplay(display) })) {
            val paused = host.launch().pause()
            change()
            host.idle()
            assertTrue(paused.get().isFinishing)
        }

        // With the setting in and the workaround off, the change waits for a config change that turns it on.
        val change = { workaround: Int -> Bundle().apply { putString("mirror_screen_setting", """{"workaround1":$workaround}""") } }
        host.config.values["mirror_screen_setting"] = """{"workaround1":0}"""
        val off = started().pause()
        ShadowDisplayManager.addDisplay("w100dp-h100dp")
        host.idle()
        // With the workaround at 0 the display change is held, not acted on.
        assertFalse(off.get().isFinishing)
        off.get().onConfigChanged(change(0))
        assertFalse(off.get().isFinishing)
        off.get().onConfigChanged(change(1))
        // Only a config change that sets the workaround to 1 acts on the held change.
        assertTrue(off.get().isFinishing)
    }

    /** Connections the app holds that the given class made. */
    private fun held(owner: Class<*>) = shadowOf(host.app).boundServiceConnections.count { it.javaClass.name.startsWith(owner.name + "$") }

    @Test
    fun destroyReleasesTheManagersAndAFinishingPauseStopsTheRuntimeAndQuitsUnity() {
        // Serving the IME manager's binder lets IMEManager bind within the 500 ms idled below.
        installImeApp(Robolectric.setupService(IMEManagerService::class.java).onBind(Intent())!!)
        val destroyed = started()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, held(IMEManager::class.java))
        assertThrows(ShadowProcess.Killed::class.java) { destroyed.pause().stop().destroy() }
        assertEquals(0, held(IMEManager::class.java))
        // After destroy, no IMEManager connection and no broadcast receiver remains.
        assertEquals(listOf<Any>(), shadowOf(host.app).registeredReceivers)

        ShadowLog.clear()
        val finished = started()
        // Counts the server connections held through AsyncServiceBinding and the decorator before
        // the finishing pause.
        val server = held(AsyncServiceBinding::class.java) + held(VRActivityComplexDecorator::class.java)
        finished.get().finish()
        assertThrows(ShadowProcess.Killed::class.java) { finished.pause() }
        assertEquals(listOf("resume", "pause", "quit"), host.unity())
        // The finishing pause sends quit to Unity and releases exactly two of those connections.
        assertEquals(server - 2, held(AsyncServiceBinding::class.java) + held(VRActivityComplexDecorator::class.java))
    }

    @Test
    fun closeFinishesAtOnceOrAfterTheFadeOut() {
        val first = started().get()
        // No close fade-out has been set here yet, so close finishes at once.
        first.closeVrActivity()
        assertTrue(first.isFinishing)

        val second = started().get()
        VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY, 300)
        second.closeVrActivity()
        // With 300 ms set, the activity is not finishing at 299 ms and is at 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertFalse(second.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(second.isFinishing)
    }
}
