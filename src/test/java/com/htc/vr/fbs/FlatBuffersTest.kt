/*
 * Checks that a MotionTracking written raw into a FlatBuffer and read back through
 * RawMotionTracking equals the original.
 */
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
        // finish must run before dataBuffer is read, so the buffer starts at the root table.
        builder.finish(motion.writeRaw(builder))

        val back = RawMotionTracking.getRootAsRawMotionTracking(builder.dataBuffer()).convertTo(null)

        assertEquals(motion, back)
        // angularVelocity was never given to the constructor, so it must read back as null.
        assertNull(back.angularVelocity)
    }
}
