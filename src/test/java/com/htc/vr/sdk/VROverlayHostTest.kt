/*
 * Tests the overlay service's side of the runtime. The tests cover the callback the platform
 * registers on client-ready, serial-numbered asynchronous draws, overlay surfaces across client
 * pause and ready, and event forwarding to the service. Tests get a started host from VRHost. They
 * drive the WvrVRPlatform directly, then check ShadowVRPlatform's recorded overlays and the
 * service's event and pass-through logs. Concurrency tests run work on plain threads and collect
 * thrown errors into queues. This is needed because an exception on another thread would not fail
 * the JUnit test by itself.
 */
package com.htc.vr.sdk

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.widget.ProgressBar
import com.htc.vr.core.server.overlay.VROverlayServiceManager
import com.htc.vr.host.ShadowEGL14
import com.htc.vr.host.ShadowVRPlatform
import com.htc.vr.sdk.overlay.VRActivityStatus
import com.htc.vr.sdk.overlay.VRPassThroughParameter
import com.htc.vr.sdk.overlay.VRTypes
import com.htc.vr.sdk.overlay.VROverlayError.InvalidParameter
import com.htc.vr.sdk.overlay.VROverlayError.None
import com.htc.vr.sdk.overlay.VROverlayError.OverlayUnavailable
import com.htc.vr.sdk.overlay.VROverlayError.RequestFailed
import com.htc.vr.sdk.util.NumberDispenser
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VROverlayHostTest {
    /**
     * Only Int and Boolean values are put; a pair of any other type is skipped without error.
     */
    private fun bundle(vararg values: Pair<String, Any>) = Bundle().apply {
        for ((key, value) in values) when (value) {
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
        }
    }

    @Test
    fun overlayServiceDrawsOnTheActivityThroughItsCallback() {
        // The callback exists only after clientReady(), which registers it with the overlay
        // service.
        val host = VRHost().start().clientReady()
        assertEquals("3.2.0", host.overlay.callbackVersion)
        val callback = host.overlay.callback!!
        assertEquals(3002000, callback.clientVersion)

        // The id returned by genOverlay keys the shadow's per-overlay property map that the later
        // asserts read.
        val id = callback.genOverlay(1)
        val overlay = ShadowVRPlatform.overlays[id]!!
        // Every setter on a live overlay returns None. For setParameter, action 0 with data 7 is
        // stored as the overlay's "flags".
        assertEquals(List(9) { None }, listOf(
            callback.setOverlayPose(id, doubleArrayOf(1.0, 2.0)),
            callback.setOverlaySize(id, 0.5f),
            callback.setBlendOverlayAlpha(id, 0.25f),
            callback.setBlendOverlayColor(id, 1f, 0f, 0.5f),
            callback.setShowShadow(id, true),
            callback.setShowGaze(id, false),
            callback.setOverlayFocus(true),
            callback.drawBitmapToVRActivity(id, bitmap(5, 4)),
            callback.setParameter(bundle("action" to 0, "id" to id, "data" to 7))))
        assertEquals(0.25f, callback.getBlendOverlayAlpha(id))
        assertArrayEquals(floatArrayOf(1f, 0f, 0.5f), callback.getBlendOverlayColor(id), 0f)
        assertEquals(listOf<Any>(0.5f, true, false, "5x4", 7), listOf("size", "shadow", "gaze", "bitmap", "flags").map { overlay[it] })

        // Asynchronous draws carry serial numbers the runtime hands out; each is served in turn.
        val first = callback.getNextSerialNumber(id)
        val second = callback.getNextSerialNumber(id)
        assertEquals(2, callback.taskCountInQueueVRActivity)
        assertEquals(None, callback.asyncDrawBitmapToVRActivity(id, bitmap(6, 2), first))
        assertEquals(None, callback.asyncDrawBitmapToVRActivity(id, bitmap(7, 1), second))
        assertEquals("7x1", overlay["bitmap"])
        assertEquals(0, callback.taskCountInQueueVRActivity)

        // Action 1000 on getParameter returns the shadow's clipping-plane boundary under the
        // "result" key.
        ShadowVRPlatform.clippingPlaneBoundary = floatArrayOf(1f, 2f, 3f)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), callback.getParameter(bundle("action" to 1000)).getFloatArray("result"), 0f)

        assertEquals(None, callback.delOverlay(id))
        // After deletion the id is unknown, so both a second delete and a setter return
        // OverlayUnavailable.
        assertEquals(OverlayUnavailable, callback.delOverlay(id))
        assertEquals(OverlayUnavailable, callback.setOverlaySize(id, 1f))
    }

    /** Each of four threads takes serial numbers and, if [wait], waits for each one's turn; the numbers they got. */
    private fun takenOnFourThreads(dispenser: NumberDispenser, count: Int, wait: Boolean): List<Int> {
        // Concurrent queues, because all four threads add to them at once.
        val taken = ConcurrentLinkedQueue<Int>()
        val failures = ConcurrentLinkedQueue<Throwable>()
        // The join timeout is 60 s, so a thread that deadlocks while waiting for its turn cannot
        // hang the run for long.
        List(4) {
            thread {
                try {
                    // With wait, each thread blocks until its own number's turn before taking the
                    // next. That forces the dispenser to serve numbers handed to several threads
                    // at once.
                    repeat(count) { dispenser.nextSerialNumber.let { taken.add(it); if (wait) dispenser.waitForSerialNumber(it) } }
                } catch (e: Throwable) {
                    failures.add(e)
                }
            }
        }.forEach { it.join(60000) }
        // Comparing with an empty list puts any thrown errors into the failure message.
        assertEquals(listOf<Throwable>(), failures.toList())
        return taken.toList()
    }

    @Test
    fun serialNumbersTakenOnSeveralThreadsAreDistinctAndEachIsServedOrExpired() {
        // 4 threads × 100000 takes must give 400000 distinct numbers; any duplicate handed out
        // under contention shrinks the set.
        assertEquals(400000, takenOnFourThreads(NumberDispenser(), 100000, wait = false).toSet().size)
        val dispenser = NumberDispenser()
        // 4 × 10000 = 40000 distinct numbers with waiting, and a queue count of 0 afterwards,
        // meaning no number was left waiting.
        assertEquals(40000, takenOnFourThreads(dispenser, 10000, wait = true).toSet().size)
        assertEquals(0, dispenser.countInQueue)
    }

    @Test
    fun callbackRefusesBadRequestsAndAfterDestroyReleasesTheSerialNumber() {
        val host = VRHost().start().clientReady()
        val callback = host.overlay.callback!!
        val id = callback.genOverlay(1)

        // Action 0 without an "id" key returns InvalidParameter, while an unknown action (9) on a
        // valid id returns RequestFailed.
        assertEquals(InvalidParameter, callback.setParameter(bundle("action" to 0)))
        assertEquals(RequestFailed, callback.setParameter(bundle("action" to 9, "id" to id)))
        // A null bitmap returns OverlayUnavailable, not InvalidParameter.
        assertEquals(OverlayUnavailable, callback.drawBitmapToVRActivity(id, null))

        // Once the activity is destroyed, a serial number can still be taken, but the draw is
        // refused. The queue count of 0 shows the refused serial was released rather than left
        // blocking later ones.
        host.platform.onOverlayDestroy()
        assertTrue(callback.isActivityDestroyed)
        val serial = callback.getNextSerialNumber(id)
        assertEquals(OverlayUnavailable, callback.asyncDrawBitmapToVRActivity(id, bitmap(2, 2), serial))
        assertEquals(0, callback.taskCountInQueueVRActivity)
        assertNull(ShadowVRPlatform.overlays[id]!!["bitmap"])
    }

    @Test
    fun aSurfacePoseIsTakenOnlyWhileTheSurfacesExist() {
        val host = VRHost().start()
        // The runtime calls without an EGL context: no overlay surfaces can be made.
        ShadowEGL14.noContext = true
        try {
            host.clientReady()
        } finally {
            ShadowEGL14.noContext = false
        }
        val callback = host.overlay.callback!!
        // Action 2 sets a pose on overlay 5 from the "data" float array; this needs overlay 5's
        // surface to exist.
        val pose = bundle("action" to 2, "id" to 5).apply { putFloatArray("data", floatArrayOf(1f, 2f)) }
        assertNull(callback.getOverlaySurface(5))
        assertEquals(RequestFailed, callback.setParameter(pose))

        // A pause followed by a ready with a context creates the surfaces (two are returned), and
        // the next pause removes them again, so the same pose request fails.
        host.platform.triggerClientPause()
        host.clientReady()
        assertEquals(2, callback.getOverlaySurface(5).size)
        assertEquals(None, callback.setParameter(pose))
        host.platform.triggerClientPause()
        assertEquals(RequestFailed, callback.setParameter(pose))
    }

    @Test
    fun surfacesAskedForOnABinderThreadWhileTheClientPausesAndReadiesAgain() {
        val host = VRHost().start().clientReady()
        val callback = host.overlay.callback!!
        val failures = ConcurrentLinkedQueue<Throwable>()
        var asking = true
        // getOverlaySurface and setOverlaySurfaceSize are called in a loop against 30 rounds of
        // pause and ready on the test thread. Errors go into failures, because surfaces being
        // created and removed underneath these calls must not throw.
        val binderThread = thread {
            while (asking) {
                try {
                    callback.getOverlaySurface(5)
                    callback.setOverlaySurfaceSize(5, 4, 4)
                } catch (e: Throwable) {
                    failures.add(e)
                }
            }
        }
        repeat(30) {
            host.platform.triggerClientPause()
            host.clientReady()
        }
        asking = false
        binderThread.join(10000)
        assertEquals(listOf<Throwable>(), failures.toList())
    }

    @Test
    fun activityAndRuntimeEventsReachTheService() {
        val host = VRHost().start().clientReady()
        val platform = host.platform
        val callback = host.overlay.callback!!
        // Clears the events from start and client-ready, so the expected list holds only what this
        // test triggers.
        host.overlay.events.clear()

        platform.onVROverlayResume()
        platform.onButtonEvent(200, VRTypes.WVR_InputId_Trigger)
        // A button event with a device argument is logged twice: as a buttonDevice call and as a
        // raw event, with Touchpad logged as 16.
        platform.onButtonEvent(3001, VRTypes.WVR_InputId_Touchpad, 1)
        // Input id 99 is not a known input id, so it produces only the raw event line.
        platform.onButtonEvent(3001, 99, 1)
        platform.onRayEvent(3000, 0.5f, 0.25f, 2)
        platform.onInteractionModeChange(2)
        platform.onGazeTriggerChange(1)
        platform.onOverlayShow(3)
        platform.onOverlayDismiss(3)
        platform.onDefaultTriggerIdChanged(VRTypes.WVR_InputId_Trigger)
        // triggerClientPause marks the activity not resumed, and the activity's own pause and
        // resume mark it resumed again.
        platform.triggerClientPause()
        assertFalse(callback.isActivityResumed)
        host.vr.onPause()
        host.vr.onResume()
        assertTrue(callback.isActivityResumed)
        assertEquals(listOf(2, 1), listOf(callback.interactionMode, callback.gazeTriggerType))
        platform.onOverlayDestroy()

        assertEquals(listOf(
            "resume", "clientReady",
            "button ButtonPressed Trigger",
            "buttonDevice ButtonUnpressed Touchpad 1", "event 3001 16 1",
            "event 3001 99 1",
            "ray 3000 0.5 0.25 2", "interactionMode 2", "gazeTrigger 1",
            "show 3", "dismiss 3", "defaultTrigger Trigger",
            "pause", "destroy"), host.overlay.events)
    }

    @Test
    fun gazeProgressIsDrawnOnOverlayTwoAndLostTrackingPlaysTheLoadingFrames() {
        val host = VRHost()
        // Two loading frames of distinct sizes, so the order in which they are shown can be read
        // from the recorded sizes.
        host.config.values["Loading"] = """{"Loading":["${png64(4, 3)}","${png64(2, 2)}"]}"""
        host.start().clientReady()
        val callback = host.overlay.callback!!
        // Client ready shows the first loading frame.
        assertEquals(listOf("4x3"), ShadowVRPlatform.loadingFrames)

        callback.setGazePercentage(60)
        val decorator = host.platform.mConnector as VROverlayServiceManagerDecorator
        // mGaze is private to the decorator, so it is read by reflection; its progress takes the
        // percentage unchanged.
        assertEquals(60, ReflectionHelpers.getField<ProgressBar>(decorator, "mGaze").progress)
        assertEquals(2, callback.getOverlaySurface(2).size)

        // Drains pending main-looper work first, so the three single steps below run only tasks
        // posted after lost tracking begins.
        host.idle()
        val looper = shadowOf(Looper.getMainLooper())
        host.platform.onHMDLostTracking(true)
        // Running one task at a time shows each frame as it is shown. The asserted list is the
        // client-ready frame, then 4x3 and 2x2 while tracking is lost, then 4x3 once tracking
        // returns and the looper is idled.
        repeat(3) { looper.runOneTask() }
        host.platform.onHMDLostTracking(false)
        host.idle()
        assertEquals(listOf("4x3", "4x3", "2x2", "4x3"), ShadowVRPlatform.loadingFrames)
    }

    @Test
    fun passThroughStatusReachesTheServicePassThroughOverlay() {
        val host = VRHost().start()
        val platform = host.platform
        // Statuses 0 to 3 are accepted and forwarded with their flag; status 4 returns false and
        // reaches the service as no call.
        assertEquals(listOf(true, true, true, true, false), listOf(
            platform.onPassThroughStatusChanged(0, true),
            platform.onPassThroughStatusChanged(1, false),
            platform.onPassThroughStatusChanged(2, true),
            platform.onPassThroughStatusChanged(3, false),
            platform.onPassThroughStatusChanged(4, true)))
        // 0, 1, 2 and 3 map to hide, show, start and stop, in the order the calls were made.
        assertEquals(listOf("hide true", "show false", "start true", "stop false"), host.overlay.passThrough.calls)
    }

    @Test
    fun restartedServiceGetsTheCallbackAgain() {
        val host = VRHost().start().clientReady()
        val decorator = host.platform.mConnector as VROverlayServiceManagerDecorator

        // The service's process dies; Android reports it, the decorator binds again.
        val restarted = VROverlayServiceManager.serve()
        decorator.mConnection.onServiceDisconnected(VROverlayServiceManager.COMPONENT)
        // idle() runs the rebind posted to the main looper, and clientReady() then registers the
        // callback with the new service.
        host.idle()
        host.clientReady()

        assertEquals(3002000, restarted.callback!!.clientVersion)
    }

    @Test
    fun overlayTypesCrossParcelsAndMapOldCodes() {
        for (status in VRActivityStatus.values()) {
            val parcel = Parcel.obtain()
            status.writeToParcel(parcel, 0)
            // Rewinds the parcel to its start, so createFromParcel reads what was just written.
            parcel.setDataPosition(0)
            assertEquals(status, VRActivityStatus.CREATOR.createFromParcel(parcel))
        }
        // Codes outside the defined statuses give null, not an exception.
        assertNull(VRActivityStatus.intToEnumType(4))
        // The assertion expects flags 0x300 to give Thumbstick then Back, in that order.
        assertEquals(listOf(VRTypes.WVR_InputId_Thumbstick, VRTypes.WVR_InputId_Back), VRTypes.getInputIdsFromFlags(0x300))
        // An old event code maps to its new event type through getNewEventType, here 30014.
        assertEquals(VRTypes.WVR_EventType_LeftToRightSwipe, VRTypes.getNewEventType(30014))
        // Without "fadein" the fade values take their defaults and the parameter is read, not default.
        assertEquals("{ mIsDefault = false mEnable = false mFadeInEnable = true mBeginPosition = 30 mEndPosition = 40 mBeginAlpha = 0.0 mEndAlpha = 1.0",
            VRPassThroughParameter("""{"enable":false}""").toString())
    }
}
