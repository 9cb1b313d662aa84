/*
 * Checks that ComponentBridge hands the runtime a device profile and JNI modules for hand tracking
 * and hand gestures from the server that serve starts. It then checks that frames, gesture states
 * and abnormal events flow from the server's objects to the runtime. ShadowComponentBridge records
 * what the runtime holds and receives. These arrive from other threads, so each check goes through
 * await. The second test follows the modules through the activity's stop and start, and their
 * reacquisition after a server binder death.
 */
package com.htc.vr.sdk

import android.os.Bundle
import com.htc.vr.DevProfile
import com.htc.vr.GestureType
import com.htc.vr.HandGestureState
import com.htc.vr.HandTracking
import com.htc.vr.core.IComponentClient
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.serve
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.host.ShadowComponentBridge
import com.htc.vr.sdk.ComponentBridge.HandGestureJniModule
import com.htc.vr.sdk.ComponentBridge.HandTrackingJniModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentBridgeTest {
    /** The one T the runtime holds, once it is handed one. */
    private inline fun <reified T : Any> held(): T = await { ShadowComponentBridge.held.values.filterIsInstance<T>().singleOrNull() }

    /** The runtime reads the newest hand frame and gets its timestamp. */
    private fun IComponentClient.newestFrame() =
        RawHandTracking.getRootAsRawHandTracking(getBuffer()!!).timestamp()

    private fun frame(t: Long) = HandTracking(right = null, left = null, timestamp = t)

    @Test
    fun runtimeGetsHandFramesGestureStatesProfileAndAbnormalEventsFromTheServer() {
        val server = serve(VRClientService::class.java)
        // The profile bundle is set before startedVR so the DevProfile handed over carries
        // hasHandTracking.
        server.profile.profile = Bundle().apply { putBoolean("hasHandTracking", true) }
        startedVR()
        assertEquals(DevProfile(hasHandTracking = true), held<DevProfile>())
        val tracking = held<HandTrackingJniModule>()
        val gesture = held<HandGestureJniModule>()

        assertTrue(tracking.start() && gesture.start())
        server.handTracker.write(frame(5))
        assertEquals(5L, tracking.newestFrame())
        val fist = HandGestureState(GestureType.FIST, GestureType.OK, 9L)
        server.handGesture.state["state"] = fist
        // Waits until the last gesture state recorded equals the one set on the server.
        await { ShadowComponentBridge.gestureStates.lastOrNull()?.takeIf { it == fist } }

        server.handTracker.events.send(31101)
        // Events arrive in send order: the tracker's first, then the gesture's.
        await { ShadowComponentBridge.events.takeIf { it == listOf(31101) } }
        server.handGesture.events.send(31001)
        await { ShadowComponentBridge.events.takeIf { it == listOf(31101, 31001) } }
    }

    @Test
    fun modulesStopWithTheActivityRestartWithItAndAreAcquiredAgainWhenTheServerDies() {
        val server = serve(VRClientService::class.java)
        val vr = startedVR()
        val tracking = held<HandTrackingJniModule>()
        assertTrue(tracking.start())
        vr.onPause()
        vr.onStop()
        // After stop the server's client table empties, and start registers exactly one client
        // again.
        await { server.handTracker.table.clients.takeIf { it.isEmpty() } }
        vr.onStart()
        await { server.handTracker.table.clients.takeIf { it.size == 1 } }
        server.handTracker.write(frame(3))
        assertEquals(3L, tracking.newestFrame())

        // Fires every death recipient on the tracker's binder, as when the server dies.
        shadowOf(server.handTracker).deathRecipients.forEach { it.binderDied() }
        // Waits for a HandTrackingJniModule that is a different instance, then checks it reads the
        // server's new frame.
        val again = await { ShadowComponentBridge.held.values.filterIsInstance<HandTrackingJniModule>().singleOrNull()?.takeIf { it !== tracking } }
        assertTrue(again.start())
        server.handTracker.write(frame(4))
        assertEquals(4L, again.newestFrame())
    }
}
