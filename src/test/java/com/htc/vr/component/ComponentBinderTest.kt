/*
 * Checks that the hand tracker and hand gesture Stubs and Proxies carry calls intact. Each Stub is
 * wrapped with remote, so asInterface returns the Proxy and every value is marshalled through a
 * Parcel.
 */
package com.htc.vr.component

import android.os.Bundle
import com.htc.vr.core.IStateLink
import com.htc.vr.core.StateLink
import com.htc.vr.core.remote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentBinderTest {
    @Test
    fun handTrackerCallRoundTripsThroughStubAndProxy() {
        // The size 4096 must come back inside a Bundle unmarshalled on the proxy side.
        val memory = Bundle().apply { putInt("size", 4096) }
        val tracker = IVRHandTracker.Stub.asInterface(remote(object : IVRHandTracker.Stub() {
            override fun getVersion() = 3
            override fun getSharedMemory() = memory
            override fun start() = true
            override fun stop() {}
            override fun getStateLink(): IStateLink? = null
        }))

        assertEquals(4096, tracker.sharedMemory.getInt("size"))
    }

    @Test
    fun handGestureCallRoundTripsThroughStubAndProxy() {
        val link = StateLink().apply { this["state"] = 4 }
        val gesture = IVRHandGesture.Stub.asInterface(remote(object : IVRHandGesture.Stub() {
            override fun getVersion() = 2
            override fun getStateLink(): IStateLink = link
            override fun start() = true
            override fun stop() {}
        }))

        assertTrue(gesture.start())
        // The proxy returns an IStateLink for the server's link, and a fresh StateLink linked to
        // it reads the stored value 4.
        assertEquals(4, StateLink().link(gesture.stateLink)["state"])
    }
}
