// Stand-in for the VR server app's headset and hand trackers (IVRHmd, IVRHandTrackerManager): they write the frames they are fed into shared memory.
package com.htc.vr.core.server

import android.os.Bundle
import android.os.IBinder
import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.Hand
import com.htc.vr.HandPinchState
import com.htc.vr.HandTracking
import com.htc.vr.MotionTracking
import com.htc.vr.component.IVRHmd
import com.htc.vr.core.EventLink
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.StateLink
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.fbs.RawHand
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.RawPinch
import com.htc.vr.writeRaw
import java.nio.ByteBuffer

/** Shared memory whose SharedBuffer section 0 is a ring of [count] elements of [size] bytes. */
class FrameRing(count: Int, size: Int) : AutoCloseable {
    private val layout = SharedBuffer.Builder().apply { addSection(LockFreeRingBuffer.Builder(count, size)) }
    val memory = SharedMemory.create(layout.totalSize, "frames")
    private val ring = LockFreeRingBuffer.parse(layout.build(memory.mapReadWrite()).section(0))!!
    private val writer = ring.Writer()

    /** Writes one finished FlatBuffers record as the newest element. */
    @Synchronized
    fun write(frame: ByteBuffer) = writer.write { it.put(frame) }

    fun write(build: FlatBufferBuilder.() -> Int) =
        write(FlatBufferBuilder().run { finish(build()); dataBuffer() })

    override fun close() = memory.close()
}

class VRHmdStandIn : IVRHmd.Stub(), AutoCloseable {
    private val ring = FrameRing(4, 256)
    val table = ClientTable()

    override fun getSharedMemory(): Bundle = ring.memory.toBundle()
    override fun start(binder: IBinder) = table.start(binder)
    override fun stop(binder: IBinder) = table.stop(binder)

    /** The device's part: one headset pose. */
    fun write(motion: MotionTracking) = ring.write { motion.writeRaw(this) }

    override fun close() = ring.close()
}

class VRHandTrackerStandIn : IVRHandTrackerManager.Stub(), AutoCloseable {
    private val ring = FrameRing(4, 2048)
    val state = StateLink().apply { this["restrict"] = false }
    val events = EventLink()
    val table = ClientTable()

    override fun start(client: IBinder, config: Bundle) = table.start(client)
    override fun getSharedMemory(client: IBinder) = table.ifStarted(client, ring.memory)?.toBundle()
    override fun getEventLink(client: IBinder) = table.ifStarted(client, events)
    override fun getStateLink(client: IBinder) = table.ifStarted(client, state)
    override fun stop(client: IBinder) = table.stop(client)

    /** The device's part: both hands, bone 0 the hand position, bones 1..20 the finger joints. */
    fun write(tracking: HandTracking) = ring.write {
        val right = tracking.right?.let { hand(it) }
        val left = tracking.left?.let { hand(it) }
        RawHandTracking.startRawHandTracking(this)
        right?.let { RawHandTracking.addRight(this, it) }
        left?.let { RawHandTracking.addLeft(this, it) }
        RawHandTracking.addTimestamp(this, tracking.timestamp)
        RawHandTracking.endRawHandTracking(this)
    }

    private fun FlatBufferBuilder.hand(h: Hand): Int {
        val pinch = (h.pose as? HandPinchState)?.let {
            RawPinch.startRawPinch(this)
            RawPinch.addStrength(this, it.strength)
            RawPinch.addOrigin(this, it.origin.writeRaw(this))
            RawPinch.addDirection(this, it.direction.writeRaw(this))
            RawPinch.addFinger(this, it.finger.value)
            RawPinch.endRawPinch(this)
        }
        val bones = listOf(h.position) + listOf(h.thumb, h.index, h.middle, h.ring, h.pinky)
            .flatMap { listOf(it.joint1, it.joint2, it.joint3, it.tip) }
        RawHand.startBonesVector(this, bones.size)
        bones.asReversed().forEach { it.writeRaw(this) }
        val bonesOffset = endVector()
        RawHand.startRawHand(this)
        RawHand.addOrientation(this, h.orientation.writeRaw(this))
        h.linearVelocity?.let { RawHand.addLinearVel(this, it.writeRaw(this)) }
        h.angularVelocity?.let { RawHand.addAngularVel(this, it.writeRaw(this)) }
        RawHand.addBones(this, bonesOffset)
        RawHand.addConfidence(this, h.confidence)
        pinch?.let { RawHand.addPinch(this, it) }
        return RawHand.endRawHand(this)
    }

    override fun close() = ring.close()
}
