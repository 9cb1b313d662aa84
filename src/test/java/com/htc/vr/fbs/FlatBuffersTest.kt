package com.htc.vr.fbs

import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.MotionTracking
import com.htc.vr.Quaternion
import com.htc.vr.Vector3
import com.htc.vr.writeRaw
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FlatBuffersTest {
    @Test
    fun motionTrackingWrittenRawReadsBack() {
        val motion = MotionTracking(
            position = Vector3(1f, 2f, 3f),
            orientation = Quaternion(0.1f, 0.2f, 0.3f, 0.9f),
            linearVelocity = Vector3(4f, 5f, 6f),
            angularAcceleration = Vector3(7f, 8f, 9f),
            timestamp = 123456789L
        )
        val builder = FlatBufferBuilder()
        builder.finish(motion.writeRaw(builder))

        val back = RawMotionTracking.getRootAsRawMotionTracking(builder.dataBuffer()).convertTo(null)

        assertEquals(motion, back)
        assertNull(back.angularVelocity)
    }

    @Test
    fun rawHandWithBonesConfidenceAndPinchReadsBack() {
        val builder = FlatBufferBuilder()
        RawPinch.startRawPinch(builder)
        RawPinch.addStrength(builder, 0.75f)
        RawPinch.addOrigin(builder, RawVector3.createRawVector3(builder, 0.5f, 0.6f, 0.7f))
        RawPinch.addFinger(builder, 2)
        val pinch = RawPinch.endRawPinch(builder)
        RawHand.startBonesVector(builder, 3)
        for (i in 2 downTo 0) {
            RawVector3.createRawVector3(builder, i.toFloat(), i + 0.25f, i + 0.5f)
        }
        val bones = builder.endVector()
        RawHand.startRawHand(builder)
        RawHand.addOrientation(builder, RawQuaternion.createRawQuaternion(builder, 0f, 0f, 0.6f, 0.8f))
        RawHand.addBones(builder, bones)
        RawHand.addConfidence(builder, 0.9f)
        RawHand.addPinch(builder, pinch)
        builder.finish(RawHand.endRawHand(builder))

        val hand = RawHand.getRootAsRawHand(builder.dataBuffer())

        assertEquals(3, hand.bonesLength())
        for (i in 0..2) {
            assertEquals(Vector3(i.toFloat(), i + 0.25f, i + 0.5f), hand.bones(i).convertTo(null))
        }
        assertEquals(Quaternion(0f, 0f, 0.6f, 0.8f), hand.orientation().convertTo(null))
        assertEquals(0.9f, hand.confidence(), 0f)
        assertNull(hand.linearVel())
        assertEquals(0.75f, hand.pinch().strength(), 0f)
        assertEquals(Vector3(0.5f, 0.6f, 0.7f), hand.pinch().origin().convertTo(null))
        assertEquals(2, hand.pinch().finger())
    }
}
