/*
 * Covers the platform work VR does beside rendering, through a VRHost whose shadows record what
 * reaches the runtime. The areas are volume keys, touch-driven viewport shifts, and runtime
 * callbacks for screenshots, JSON data, assets and signatures. Also covered are the OEM service's
 * screenshot, record and stream client, VR mode with its refusal dialog, and the vsync thread.
 * install and metaData change the package manager before VRHost starts, since what VR reads at
 * start depends on them. The vsync and activity-client shadows hold static state, so they are
 * reset before each test.
 */
package com.htc.vr.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Bundle
import android.os.Environment
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.htc.vr.host.ShadowActivityClient
import com.htc.vr.host.ShadowProcess
import com.htc.vr.host.ShadowVRDispVsync
import com.htc.vr.host.ShadowVRPlatform
import com.htc.vr.host.ShadowVRVrModeService
import java.io.File
import java.security.MessageDigest
import java.security.Security
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowChoreographer
import vive.wave.vr.oem.VRCustomizedOEMStandIn

/**
 * The server's package name. Its version code chooses the OEM registration call, and it prefixes
 * the broadcast action for volume changes.
 */
private const val SERVER = "com.htc.vr.core.server"

/** The platform jobs: volume keys, touch viewport, runtime callbacks, OEM record service, VR mode, vsync. */
@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)

    @Before
    fun runtime() {
        ShadowVRDispVsync.reset()
        ShadowActivityClient.reset()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The context VR was built with, taken as the Activity the host created.
     */
    private val VRHost.activity get() = vr.context as Activity

    /**
     * Registers the package with the given version code and flags, and with one signature when
     * cert is given.
     */
    private fun install(name: String, versionCode: Int = 1, flags: Int = 0, cert: ByteArray? = null) =
        pm.installPackage(PackageInfo().apply {
            packageName = name
            this.versionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
            signatures = cert?.let { arrayOf(Signature(it)) }
        })

    private fun metaData(data: Bundle) {
        // Metadata goes on the app's own package info, which VR reads as its application metadata.
        pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = data
    }

    @Test
    fun volumeKeysChangeTheMusicStreamAndAreBroadcastAtMostThreeTimes200msApart() {
        val vr = VRHost().start().vr
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // Each volume key returns false from dispatchKeyEvent yet changes the music stream. Five
        // ups and one down take 5 to 9; the up event and KEYCODE_A change nothing.
        repeat(5) { assertFalse(vr.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))) }
        vr.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        vr.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        vr.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val sent = { shadowOf(app).broadcastIntents.filter { it.action == "$SERVER.notification.service.receiver" } }
        // Idling 0, 199, 1, 200 and 1000 ms in turn shows broadcasts at 0, 200 and 400 ms, and
        // none after the third.
        val counts = listOf(0L, 199L, 1L, 200L, 1000L).map { idle(it); sent().size }
        assertEquals(listOf(1, 1, 2, 3, 3), counts)
        for (intent in sent()) {
            assertEquals(AudioManager.STREAM_MUSIC, intent.getIntExtra("volume_type", -1))
            // Every broadcast carries the music stream type and the volume 9 the keys reached.
            assertEquals(9, intent.getIntExtra("volume_value", -1))
        }
    }

    @Test
    fun aDragInTheCentralStripShiftsTheViewportByItsShareOfTheDisplayAtMost02() {
        val host = VRHost().start()
        val vr = host.vr
        val display = host.activity.windowManager.defaultDisplay
        val (w, h) = display.width.toFloat() to display.height.toFloat()
        // Positions are given as fractions of the display and scaled to pixels.
        fun touch(action: Int, x: Float, y: Float) =
            vr.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * w, y * h, 0))

        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        idle()
        touch(MotionEvent.ACTION_MOVE, 0.55f, 0.6f)
        idle(300)
        // From 0.5,0.5 to 0.55,0.6 the offset is the drag itself, 0.05 in x, with y negated to
        // -0.1.
        assertArrayEquals(floatArrayOf(0.05f, -0.1f), ShadowVRPlatform.viewportOffset, 1e-5f)
        touch(MotionEvent.ACTION_MOVE, 0.59f, 0.9f)
        idle(300)
        // A y drag of 0.4 is capped at 0.2, giving -0.2, while x follows to 0.09.
        assertArrayEquals(floatArrayOf(0.09f, -0.2f), ShadowVRPlatform.viewportOffset, 1e-5f)
        // Out of the strip (the central quarter of the width) the viewport goes back.
        touch(MotionEvent.ACTION_MOVE, 0.8f, 0.9f)
        idle(300)
        assertArrayEquals(floatArrayOf(0f, 0f), ShadowVRPlatform.viewportOffset, 0f)
    }

    @Test
    fun runtimeCallbacksSaveScreenshotsParseItsDataLoadAssetsAndCheckSignatures() {
        metaData(Bundle().apply { putBoolean("loadingLogo", false) })
        val platform = VRHost().start().platform
        // loadingLogo false in the app's metadata turns the loading logo off.
        assertFalse(VRPlatform.showLoadingLogo())

        platform.onScreenshotResult(1, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888))
        // The saved file's path comes back in the broadcast's file_location extra, under
        // Pictures/Screenshots.
        val saved = shadowOf(app).broadcastIntents.single { it.action == "com.htc.ACTION_SCREENSHOT_SAVED" }
        val file = File(saved.getStringExtra("file_location")!!)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        assertEquals(File(pictures, "Screenshots"), file.parentFile)
        // Decoding the file gives back the bitmap's width of 4.
        assertEquals(4, BitmapFactory.decodeFile(file.path).width)

        val levels = platform.ParseBatteryLevelInfoByArray(
            """{"LevelCount":2,"BatteryLevel":[{"min":0,"max":20,"path":"low.png"},
               {"min":21,"max":100,"path":"battery_full.png"}]}""".toByteArray())!!
        assertEquals(listOf("0-20 low.png", "21-100 battery_full.png"), levels.map { "${it.mMinRatio}-${it.mMaxRatio} ${it.mTexturePath}" })
        // battery_full.png is read from the app's assets and is 3 pixels wide.
        assertEquals(3, platform.createBitmapFromAssets(levels[1].mTexturePath).width)
        val plane = platform.ParseTDMPlaneInfoByArray(
            """{"center":{"x":1,"y":2,"z":3},"up":{"x":0,"y":1,"z":0},"right":{"x":1,"y":0,"z":0},
               "FloatingDistance":0.5}""".toByteArray())!!
        with(plane) {
            // The up vector fills the mForward fields.
            assertEquals(listOf(1f, 2f, 3f, 0f, 1f, 0f, 1f, 0f, 0f, 0.5f),
                listOf(mCenterX, mCenterY, mCenterZ, mForwardX, mForwardY, mForwardZ, mRightX, mRightY, mRightZ, mFloatingDistance))
        }

        val cert = byteArrayOf(0x30, 0x01, 0x7f)
        install("com.example.signed", cert = cert)
        // The expected value is the lowercase hex SHA-1 of the certificate bytes, two digits per
        // byte.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(cert).joinToString("") { "%02x".format(it) }
        assertTrue(platform.checkSignature("com.example.signed", sha1))
        // A device whose BC provider has no SHA-1 (or no BC provider) checks it the same.
        val bc = Security.getProvider("BC")
        // insertProviderAt counts positions from 1, so the index found is raised by one to put BC
        // back where it was.
        val position = Security.getProviders().indexOf(bc) + 1
        Security.removeProvider("BC")
        try {
            assertTrue(platform.checkSignature("com.example.signed", sha1))
        } finally {
            // Restoring BC in finally leaves the same providers for later tests even if the check
            // fails.
            Security.insertProviderAt(bc, position)
        }
    }

    @Test
    fun runtimeDataThatFallsShortGivesNullAndOnlyTheSigningKeyOfAnInstalledPackageMatches() {
        val platform = VRHost().start().platform
        // LevelCount 2 with only one entry gives null, as does a plane without right and
        // FloatingDistance.
        assertNull(platform.ParseBatteryLevelInfoByArray("""{"LevelCount":2,"BatteryLevel":[{"min":0,"max":20,"path":"a"}]}""".toByteArray()))
        assertNull(platform.ParseTDMPlaneInfoByArray("""{"center":{"x":1,"y":2,"z":3},"up":{"x":0,"y":1,"z":0}}""".toByteArray()))
        assertNull(platform.createBitmapFromAssets("missing.png"))
        install("com.example.signed", cert = byteArrayOf(1, 2, 3))
        // A hash that is not the SHA-1 of the package's key fails for an installed package, and
        // fails too for a package that is not installed.
        assertFalse(platform.checkSignature("com.example.signed", "0".repeat(40)))
        assertFalse(platform.checkSignature("com.example.absent", "0".repeat(40)))
    }

    /** VR connected to the server, whose OEM service stand-in it registered with; the client ready or not; a system app calls. */
    private fun oemReady(ready: Boolean = true): Triple<VRHost, VRCustomizedOEMStandIn, Surface> {
        // With this server version code VR registers through registerClientDataLocked.
        install(SERVER, versionCode = 3001094)
        val host = VRHost().start()
        if (ready) host.clientReady()
        // The caller becomes a system app, so the OEM client serves its calls.
        callAs("com.example.recorder", ApplicationInfo.FLAG_SYSTEM)
        return Triple(host, host.server.oem, Surface(SurfaceTexture(false)))
    }

    private fun callAs(name: String, flags: Int = 0, cert: ByteArray? = null) {
        install(name, flags = flags, cert = cert)
        // Uid 10123 is mapped to the package and made the calling uid of binder calls.
        pm.setNameForUid(10123, name)
        ShadowBinder.setCallingUid(10123)
    }

    @Test
    fun theOemServiceTakesScreenshotsRecordsAndStreamsThroughTheRuntimesVirtualDisplay() {
        metaData(Bundle().apply { putInt("projectVrScreenView", 2) })
        val (host, oem, surface) = oemReady()
        assertEquals("registerClientDataLocked", oem.registration)
        assertEquals(0, oem.data!!.getInt("preferScreenView"))
        assertFalse(oem.data!!.getBoolean("isSecure"))
        val client = oem.client!!

        client.screenshot(1)
        // The screenshot request reaches the runtime recorded as [0, 1].
        assertArrayEquals(intArrayOf(0, 1), ShadowVRPlatform.screenshots.single())
        val shot = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        host.platform.onScreenshotResult(0, shot)
        // The runtime's result is passed on to the OEM service as the same bitmap instance.
        assertSame(shot, oem.screenshots.single())

        // The app's preferred view (projectVrScreenView 2 is view 0) wins over the caller's.
        assertTrue(client.startScreenRecord(surface, 1))
        val record = ShadowVRPlatform.liveDisplays().single()
        assertSame(surface, record.surface)
        // The record display uses view 0, the caller's option 1, and 30 fps.
        assertEquals(listOf(0, 1, 30), listOf(record.viewType, record.option, record.fps))
        assertTrue(client.stopScreenRecord())
        assertTrue(ShadowVRPlatform.liveDisplays().isEmpty())

        assertTrue(client.startStreaming(surface, 1, 60, 4))
        val stream = ShadowVRPlatform.liveDisplays().single()
        // startStreaming with types 4 gives option 0 at 60 fps. setTypes(5) then moves the option
        // to 1, and setFrameRate to 72, on the same display.
        assertEquals(listOf(0, 60), listOf(stream.option, stream.fps))
        client.setTypes(5)
        client.setFrameRate(72)
        assertEquals(listOf(1, 72), listOf(stream.option, stream.fps))
        assertTrue(client.stopStreaming())
        assertTrue(ShadowVRPlatform.liveDisplays().isEmpty())
    }

    @Test
    fun recordingWaitsForTheClientAndResumesOnOneDisplayAfterItsPause() {
        val (host, oem, surface) = oemReady(ready = false)
        oem.client!!.startScreenRecord(surface, 1)
        // With the client not ready, the recording waits and no display exists until clientReady.
        assertTrue(ShadowVRPlatform.liveDisplays().isEmpty())
        host.clientReady()
        assertSame(surface, ShadowVRPlatform.liveDisplays().single().surface)

        host.platform.triggerClientPause()
        host.clientReady()
        // After a client pause and a new clientReady, the recording resumes on one display, not
        // two.
        assertSame(surface, ShadowVRPlatform.liveDisplays().single().surface)
    }

    @Test
    fun aStreamResumedAfterThePauseKeepsTheTypesLastSet() {
        val (host, oem, surface) = oemReady()
        val client = oem.client!!
        assertTrue(client.startStreaming(surface, 1, 60, 5))
        client.setTypes(4)
        assertEquals(0, ShadowVRPlatform.liveDisplays().single().option)

        host.platform.triggerClientPause()
        host.clientReady()
        // The display made after the pause keeps option 0 from setTypes(4), not the types 5 given
        // at start.
        assertEquals(listOf(0, 60), ShadowVRPlatform.liveDisplays().single().run { listOf(option, fps) })
    }

    @Test
    fun onlySystemAppsAndPlatformSignedCallersAreServed() {
        val (_, oem, surface) = oemReady()
        val client = oem.client!!
        val platformCert = byteArrayOf(7, 7, 7)
        // The package android is installed with the certificate the callers are compared with.
        install("android", cert = platformCert)

        callAs("com.example.app", cert = byteArrayOf(1))
        // This caller is neither a system app nor signed like android, so the screenshot is
        // dropped and both starts return false.
        client.screenshot(0)
        assertFalse(client.startScreenRecord(surface, 0))
        assertFalse(client.startStreaming(surface, 0, 30, 1))
        assertTrue(ShadowVRPlatform.screenshots.isEmpty() && ShadowVRPlatform.liveDisplays().isEmpty())

        // Same certificate as android and no system flag: recording is allowed.
        callAs("com.example.platformsigned", cert = platformCert)
        assertTrue(client.startScreenRecord(surface, 0))
        assertEquals(1, ShadowVRPlatform.liveDisplays().size)
    }

    @Test
    fun theRegistrationCallFollowsTheServersVersionAndPauseUnregisters() {
        install(SERVER, versionCode = 3000003)
        val host = VRHost().start()
        val oem = host.server.oem
        // Version 3000003 gives registerClientLocked and 3000002 gives registerClient; each pause
        // clears the OEM client.
        assertEquals("registerClientLocked", oem.registration)
        host.vr.onPause()
        assertNull(oem.client)

        // The version is read again at each resume, so reinstalling with a lower one changes the
        // call.
        install(SERVER, versionCode = 3000002)
        host.vr.onResume()
        assertEquals("registerClient", oem.registration)
        host.vr.onPause()
        assertNull(oem.client)
    }

    @Test
    fun vrModeFollowsTheActivityWithTheServersListenerAndTheRuntimeReadsPerformance() {
        pm.setSystemFeature("android.software.vr.mode", true)
        val listener = ComponentName(SERVER, "$SERVER.VRListenerService")
        // The server's listener is enabled in secure settings, so resume enables VR mode with it.
        Settings.Secure.putString(app.contentResolver, "enabled_vr_listeners", listener.flattenToString())
        val vr = VRHost().start().vr
        val service = ShadowVRVrModeService.service!!
        assertEquals(listener, ShadowActivityClient.vrMode)
        assertTrue(service.isVrModeEnabled)
        vr.onPause()
        assertNull(ShadowActivityClient.vrMode)
        assertFalse(service.isVrModeEnabled)

        // Robolectric's device does not support sustained performance mode.
        assertFalse(service.setSustainedPerformanceMode(true))
        // The load comes from this machine's /proc/stat, read as ints: where the counters have
        // outgrown an int (many cores, long uptime) each read fails and answers 0.
        val counters = File("/proc/stat").useLines { it.first() }.split(Regex(" +")).subList(1, 8)
        // The seven counters after the cpu label on the first line are the ones read.
        if (counters.all { it.toLong() <= Int.MAX_VALUE }) {
            // The first read has nothing to compare with and answers -1; after 50 ms a second read
            // gives a percentage.
            assertEquals(-1f, service.cpuUsage)
            Thread.sleep(50)
            assertTrue(service.cpuUsage in 0f..100f)
        } else {
            assertEquals(listOf(0f, 0f), listOf(service.cpuUsage, service.cpuUsage))
        }
    }

    @Test
    fun whenVrModeIsRefusedTheDialogOpensTheVrHelperSettingsOrFinishes() {
        pm.setSystemFeature("android.software.vr.mode", true)
        install(SERVER)
        val host = VRHost()
        // The config enables the notify dialog with navigation to the VR helper. The hint string
        // holds the title, the message and a third text, separated by &&.
        host.config.values["wavevr_service"] = """{"show_enable_notify":true,"navigate_to_VR_helper":true}"""
        host.config.values["enableWaveVRServiceTextHint"] = "Enable VR&&Turn on the VR listener&&Not enabled"
        // The dialog's window is drawn, and its buttons answer, at the next frame: at once here.
        ShadowChoreographer.setPaused(false)
        val vr = host.start().vr
        val activity = host.activity
        // Pause then resume checks VR mode again, and with no listener enabled the dialog opens.
        vr.onPause()
        vr.onResume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Enable VR", shadowOf(dialog).title)
        assertEquals("Turn on the VR listener", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the VR listener settings and keeps the activity.
        assertEquals("android.settings.VR_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.isFinishing)

        vr.onPause()
        vr.onResume()
        // The negative button of the next dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vsyncFeedsFrameTimesFromItsThreadFromResumeUntilPostPause() {
        val host = VRHost()
        // The vsync thread's frames come at once (Robolectric moves the clock on for each).
        ShadowChoreographer.setPaused(false)
        val vr = host.start().vr
        // VR hands the display's refresh rate to the runtime at start.
        assertEquals(host.activity.windowManager.defaultDisplay.refreshRate, ShadowVRDispVsync.refreshRate)
        val frames = {
            // Locked as the list's own: an earlier test's vsync thread may still be adding to it.
            synchronized(ShadowVRDispVsync.frames) {
                ShadowVRDispVsync.frames.filter { (it.thread as HandlerThread).threadId == ShadowVRDispVsync.threadId }
            }
        }
        val (first, second) = await { frames().takeIf { it.size >= 2 } }
        assertEquals("WaveVsync", first.thread.name)
        // Frame counts start at 1, and the time rises from one frame to the next.
        assertEquals(listOf(1L, 2L), listOf(first.count, second.count))
        assertTrue(second.time > first.time)

        // A Unity surface keeps the vsync through pause until post-pause.
        vr.setCustomContextSurfaceType(RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE)
        vr.onPause()
        assertTrue(first.thread.isAlive)
        // onPostPause ends the vsync thread; join waits up to 2 s for it.
        vr.onPostPause()
        first.thread.join(2000)
        assertFalse(first.thread.isAlive)
        vr.onStop()
        // onDestroy ends with the process killed, which ShadowProcess throws as Killed; by then
        // the refresh rate is back to 0.
        assertThrows(ShadowProcess.Killed::class.java) { vr.onDestroy() }
        assertEquals(0f, ShadowVRDispVsync.refreshRate)
    }
}
