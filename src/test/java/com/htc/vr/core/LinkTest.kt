/*
 * Checks both link kinds across a remote binder. A downstream StateLink takes a snapshot of its
 * upstream's keys when linked and receives later updates until it is closed. An event sent on an
 * upstream EventLink reaches both the upstream's own collectors and a linked downstream's
 * collectors.
 */
package com.htc.vr.core

import com.htc.vr.GestureType
import com.htc.vr.HandGestureState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * Each property delegated to the link reads the value stored under the property's name, typed
     * as declared.
     */
    class Gesture(link: StateLink) {
        val restrict: Boolean by link
        val state: HandGestureState by link
    }

    @Test
    fun downstreamStateLinkGetsSnapshotAndUpdatesAsTypedValues() {
        val upstream = StateLink()
        upstream["restrict"] = true
        upstream["state"] = HandGestureState(GestureType.FIST, GestureType.OK, 5L)

        val downstream = StateLink().link(IStateLink.Stub.asInterface(remote(upstream)))
        val gesture = Gesture(downstream)
        assertEquals(true, gesture.restrict)
        assertEquals(HandGestureState(GestureType.FIST, GestureType.OK, 5L), gesture.state)

        upstream["restrict"] = false
        upstream["state"] = HandGestureState(GestureType.FIVE, GestureType.INVALID, 6L)
        assertEquals(false, gesture.restrict)
        assertEquals(HandGestureState(GestureType.FIVE, GestureType.INVALID, 6L), gesture.state)

        // After close, upstream changes no longer arrive, so restrict keeps its last value, false.
        downstream.close()
        upstream["restrict"] = true
        assertEquals(false, gesture.restrict)
    }

    @Test
    fun eventSentUpstreamReachesLinkedDownstreamAndLocalCollector() = runBlocking {
        val upstream = EventLink()
        val downstream = EventLink().link(IEventLink.Stub.asInterface(remote(upstream)))
        // Both collectors start undispatched on Unconfined, so they are subscribed before send
        // runs and first() catches the event.
        val local = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { upstream.eventFlow().first() }
        val linked = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { downstream.eventFlow().first() }

        upstream.send(31101, null)

        assertEquals(31101, local.await().code)
        assertEquals(31101, linked.await().code)
        // Sending with null data delivers null data to the linked side too.
        assertNull(linked.await().data)
        downstream.close()
        upstream.close()
    }
}
