/*
 * Extension functions write Quaternion, Vector3 and MotionTracking values into a FlatBuffers
 * builder and return the resulting offset. The motion-tracking writer reuses the vector and
 * quaternion writers for each of its pose and motion fields.
 */
package com.htc.vr

import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.fbs.RawMotionTracking
import com.htc.vr.fbs.RawQuaternion
import com.htc.vr.fbs.RawVector3

fun Quaternion.writeRaw(builder: FlatBufferBuilder): Int {
    return RawQuaternion.createRawQuaternion(builder, x, y, z, w)
}

fun Vector3.writeRaw(builder: FlatBufferBuilder): Int {
    return RawVector3.createRawVector3(builder, x, y, z)
}

fun MotionTracking.writeRaw(b: FlatBufferBuilder): Int {
    RawMotionTracking.startRawMotionTracking(b)
    // A null field gets no add call, so it is left out of the table, while the timestamp is always
    // written.
    position?.let { RawMotionTracking.addPosition(b, it.writeRaw(b)) }
    orientation?.let { RawMotionTracking.addOrientation(b, it.writeRaw(b)) }
    linearVelocity?.let { RawMotionTracking.addLinearVelocity(b, it.writeRaw(b)) }
    angularVelocity?.let { RawMotionTracking.addAngularVelocity(b, it.writeRaw(b)) }
    linearAcceleration?.let { RawMotionTracking.addLinearAcceleration(b, it.writeRaw(b)) }
    angularAcceleration?.let { RawMotionTracking.addAngularAcceleration(b, it.writeRaw(b)) }
    RawMotionTracking.addTimestamp(b, timestamp)
    return RawMotionTracking.endRawMotionTracking(b)
}
