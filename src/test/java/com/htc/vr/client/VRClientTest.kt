package com.htc.vr.client

import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import com.htc.vr.DevProfile
import com.htc.vr.Finger
import com.htc.vr.FingerType
import com.htc.vr.GestureType
import com.htc.vr.Hand
import com.htc.vr.HandGestureState
import com.htc.vr.HandPinchState
import com.htc.vr.HandTracking
import com.htc.vr.MotionTracking
import com.htc.vr.Quaternion
import com.htc.vr.VRCameraInfo
import com.htc.vr.Vector3
import com.htc.vr.core.server.VRBootstrapService
import com.htc.vr.core.server.VRCameraStandIn
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.absent
import com.htc.vr.core.server.serve
import com.htc.vr.fbs.RawHandTracking
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VRClientTest {
    /**
     * Each test gets a fresh directory, which config uses as its root, so the updater's copy never
     * carries over from one test to the next.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * By default Robolectric calls onServiceDisconnected when a service is unbound. Turning that
     * off makes close behave as on a device, where unbinding delivers no disconnect.
     */
    @Before
    fun unbindAsAndroidDoes() = shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)

    /**
     * Work posted to the main looper, such as service connection callbacks and relayed events,
     * runs only when this drains the queue. Tests therefore call it after each step that posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Binding completes only after idle, so get() comes afterwards. The !! fails the test if the
     * future gives null, which is what happens when no server is present.
     */
    private fun connect(): Pair<VRClientService, VRClient> {
        val server = serve(VRClientService::class.java)
        val client = VRClient.bindAsync(app)
        idle()
        return server to client.get()!!
    }

    private fun config() = MainClientModule.Config(app, 7, "host-7", tmp.root)

    /**
     * Components step by a quarter; for example, v(2) is (2, 2.25, 2.5). A swapped or misplaced
     * component therefore breaks equality.
     */
    private fun v(i: Int) = Vector3(i.toFloat(), i + 0.25f, i + 0.5f)

    /**
     * The position comes from t, so any frame read back can be rebuilt from its own timestamp and
     * compared whole. The rotation (0, 0, 0.6, 0.8) has unit length, since 0.36 + 0.64 = 1.
     */
    private fun motion(t: Long) =
        MotionTracking(v(t.toInt()), Quaternion(0f, 0f, 0.6f, 0.8f), v(1), v(2), v(3), v(4), t)

    /**
     * Every joint is b plus its own offset, from 0 up to 30. With t = 5 the first finger starts at
     * v(6), so a value taken from another frame or another joint fails the comparison. The left
     * hand and one right-hand argument are null, so absent parts are compared as well.
     */
    private fun hands(t: Long) = t.toInt().let { b ->
        HandTracking(
            right = Hand(v(b), Quaternion(0f, 0.6f, 0f, 0.8f), v(b + 30), null,
                Finger(v(b + 1), v(b + 2), v(b + 3), v(b + 4)), Finger(v(b + 5), v(b + 6), v(b + 7), v(b + 8)),
                Finger(v(b + 9), v(b + 10), v(b + 11), v(b + 12)), Finger(v(b + 13), v(b + 14), v(b + 15), v(b + 16)),
                Finger(v(b + 17), v(b + 18), v(b + 19), v(b + 20)), 0.75f,
                HandPinchState(0.5f, v(b + 21), v(b + 22), FingerType.Middle)),
            left = null, timestamp = t)
    }

    /**
     * server.held counts acquisitions per interface descriptor. Closing each component drops its
     * count to 0, and the entry stays in the map.
     */
    @Test
    fun bindsServerAndAcquiresAndReleasesServicesByInterfaceName() {
        val (server, client) = connect()
        val hmd = client.hmdManager!!.acquireFirstAsync().get()!!
        val profile = client.profileManager!!.acquireFirstAsync().get()!!
        assertEquals(mapOf("com.htc.vr.component.IVRHmd" to 1, "com.htc.vr.component.IVRDevProfile" to 1), server.held)

        hmd.close()
        profile.close()
        assertEquals(mapOf("com.htc.vr.component.IVRHmd" to 0, "com.htc.vr.component.IVRDevProfile" to 0), server.held)
        client.close()
    }

    /**
     * With both services marked absent, binding yields a null client rather than an error. The
     * updater's future completes with false once the main looper has run.
     */
    @Test
    fun serverAbsentGivesNoClientAndNoUpdate() {
        absent(VRClientService::class.java)
        absent(VRBootstrapService::class.java)
        val client = VRClient.bindAsync(app)
        val updated = ClientModuleUpdater(config()).updateAsync()
        idle()
        assertNull(client.get())
        assertFalse(updated.get())
    }

    /**
     * Six frames are written before the read, and only the sixth comes back. stop must also remove
     * this client from the server's table.
     */
    @Test
    fun hmdReadsNewestMotionTheServerWrote() {
        val (server, client) = connect()
        val hmd = client.hmdManager!!.acquireFirstAsync().get()!!
        assertTrue(hmd.start())
        for (t in 1L..6L) server.hmd.write(motion(t))

        val got = MotionTracking()
        assertTrue(hmd.getMotionTracking(got))
        assertEquals(motion(6), got)
        hmd.stop()
        assertTrue(server.hmd.table.clients.isEmpty())
        hmd.close()
    }

    /**
     * Each frame read is rebuilt from its own timestamp, so a frame that mixed fields of two
     * writes would not match. Frame 0 is written before the writer thread starts, so the very
     * first read already has data.
     */
    @Test
    fun readWhileServerWritesNeverReturnsATornFrame() {
        val (server, client) = connect()
        val hmd = client.hmdManager!!.acquireFirstAsync().get()!!
        val hand = client.handManager!!.acquireHandTrackingAsync {}.get()!!
        assertTrue(hmd.start() && hand.start())
        idle()
        server.hmd.write(motion(0))
        server.handTracker.write(hands(0))
        val writer = thread {
            for (t in 1L..50_000L) {
                server.hmd.write(motion(t))
                server.handTracker.write(hands(t))
            }
        }

        val motion = MotionTracking()
        val hands = HandTracking()
        while (writer.isAlive) {
            assertTrue(hmd.getMotionTracking(motion) && hand.getTracking(hands))
            assertEquals(motion(motion.timestamp), motion)
            assertEquals(hands(hands.timestamp), hands)
        }
    }

    /**
     * Two frames are written and only the newer one is decoded. It is checked both as a
     * HandTracking and as the raw RawHandTracking buffer from getBuffer.
     */
    @Test
    fun handTrackingDecodesNewestFrameRelaysAbnormalAndEndsWhenServerDies() {
        val (server, client) = connect()
        var abnormal = 0
        val tracking = client.handManager!!.acquireHandTrackingAsync { abnormal++ }.get()!!
        assertTrue(tracking.start())
        idle()
        server.handTracker.write(hands(5))
        server.handTracker.write(hands(6))

        val got = HandTracking()
        assertTrue(tracking.getTracking(got))
        assertEquals(hands(6), got)
        assertEquals(6L, RawHandTracking.getRootAsRawHandTracking(tracking.getBuffer()!!).timestamp())

        // Setting restrict on the server's state link makes getTracking return false and getBuffer
        // return null.
        server.handTracker.state["restrict"] = true
        assertFalse(tracking.getTracking(got))
        assertNull(tracking.getBuffer())
        // The event is relayed through the main looper, so the abnormal count rises only after
        // idle.
        server.handTracker.events.send(31101)
        idle()
        assertEquals(1, abnormal)

        tracking.stop()
        assertTrue(server.handTracker.table.clients.isEmpty())
        // The client's state link is closed, so the server's state has no link to it left.
        assertTrue(ReflectionHelpers.getField<Map<*, *>>(server.handTracker.state, "mDownstreamMap").isEmpty())
        // Calling every death recipient on the server's binder plays its death. Afterwards died is
        // complete and the held count for the tracker manager is 0.
        shadowOf(server.handTracker).deathRecipients.forEach { it.binderDied() }
        assertTrue(tracking.died.isDone)
        assertEquals(0, server.held["com.htc.vr.core.IVRHandTrackerManager"])
    }

    /**
     * The server has set no state at start, so the listener first reports a default
     * HandGestureState. It then reports the fist once the state link changes, and the sent event
     * code reaches onAbnormal exactly once.
     */
    @Test
    fun handGestureFollowsServerStateAndRelaysAbnormal() {
        val (server, client) = connect()
        val states = mutableListOf<HandGestureState>()
        var abnormal = 0
        val gesture = client.handManager!!.acquireHandGestureAsync(object : VRHandGesture.Listener {
            override fun onAbnormal() {
                abnormal++
            }

            override fun onChange(state: HandGestureState) {
                states.add(state)
            }
        }).get()!!
        assertTrue(gesture.start())
        idle()
        val fist = HandGestureState(GestureType.FIST, GestureType.OK, 9L)
        server.handGesture.state["state"] = fist
        server.handGesture.events.send(31001)
        idle()

        assertEquals(listOf(HandGestureState(), fist), states)
        val got = HandGestureState()
        assertTrue(gesture.getState(got))
        assertEquals(fist, got)
        assertEquals(1, abnormal)
        gesture.stop()
        gesture.close()
        assertTrue(server.handGesture.table.clients.isEmpty())
        assertEquals(0, server.held["com.htc.vr.core.IVRHandGestureManager"])
    }

    /**
     * Only the two keys set in the Bundle become true, and every other DevProfile field keeps its
     * default.
     */
    @Test
    fun devProfileLoadsTheServersProfile() {
        val (server, client) = connect()
        server.profile.profile = Bundle().apply {
            putBoolean("hasPassthroughImage", true)
            putBoolean("hasHandGesture", true)
        }
        val profile = client.profileManager!!.acquireFirstAsync().get()!!
        assertEquals(DevProfile(hasPassthroughImage = true, hasHandGesture = true), profile.load())
        profile.close()
    }

    @Test
    fun cameraComesWithServerAnnouncementAndTakesSurfaces() {
        val (server, client) = connect()
        val first = client.cameraManager!!.acquireFirst()
        assertFalse(first.isDone)
        val info = VRCameraInfo(imgWidth = 640, imgHeight = 480, imgSize = 460800, lensInfo = listOf(
            VRCameraInfo.LensInfo(RectF(0f, 0f, 0.5f, 1f), VRCameraInfo.CameraIntrinsic(1f, 2f, 3f, 4f)),
            VRCameraInfo.LensInfo(RectF(0.5f, 0f, 1f, 1f))))
        val standIn = VRCameraStandIn(info)
        server.cameras.plug(standIn)

        val camera = first.get()
        assertEquals(info, camera.getVRCameraInfo())
        val surface = Surface(SurfaceTexture(0))
        camera.attachSurface(surface)
        assertEquals(listOf(surface), standIn.surfaces.values.toList())
        camera.detachSurface()
        assertTrue(standIn.surfaces.isEmpty())
        server.cameras.unplug(standIn)
        assertTrue(camera.futureClosed.isDone)
        client.close()
    }

    /**
     * Version 3002001 yields true and a byte-identical copy at update/client-module.apk. 3002000
     * yields false and writes nothing, so the updater's cutoff lies between the two values.
     */
    @Test
    fun updaterCopiesNewerClientFromServerAndSkipsWhenNotNewer() {
        val server = serve(VRBootstrapService::class.java)
        val apk = tmp.newFile("server-client.apk").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        server.clientApk = apk
        server.clientVersionCode = 3002001
        val updated = ClientModuleUpdater(config()).updateAsync()
        idle()
        assertTrue(updated.get())
        val copy = File(tmp.root, "update/client-module.apk")
        assertArrayEquals(apk.readBytes(), copy.readBytes())

        server.clientVersionCode = 3002000
        // The earlier copy is deleted first, so exists can only be true if the second run wrote
        // again.
        copy.delete()
        val again = ClientModuleUpdater(config()).updateAsync()
        idle()
        assertFalse(again.get())
        assertFalse(copy.exists())
    }
}
