/*
 * Copies raw pose values into the app's Quaternion, Vector3 and MotionTracking objects. When a
 * target object is supplied, the values are written into it, so repeated reads can reuse one
 * object instead of allocating.
 */
package com.htc.vr.fbs

import com.htc.vr.MotionTracking
import com.htc.vr.Quaternion
import com.htc.vr.Vector3

fun RawQuaternion.convertTo(q: Quaternion?): Quaternion {
    // When q is null, the values are written into Quaternion.identity and that object is returned.
    val quaternion = q ?: Quaternion.identity
    quaternion.x = x()
    quaternion.y = y()
    quaternion.z = z()
    quaternion.w = w()
    return quaternion
}

fun RawVector3.convertTo(v: Vector3?): Vector3 {
    val vector3 = v ?: Vector3.identity
    vector3.x = x()
    vector3.y = y()
    vector3.z = z()
    return vector3
}

fun RawMotionTracking.convertTo(m: MotionTracking?): MotionTracking {
    val motionTracking = m ?: MotionTracking()
    // One scratch RawQuaternion and one RawVector3 serve every accessor below. Each convertTo
    // copies the values out before the next accessor refills vector3. An accessor that returns
    // null sets that field to null.
    val quaternion = RawQuaternion()
    val vector3 = RawVector3()
    motionTracking.position = position(vector3)?.convertTo(motionTracking.position)
    motionTracking.orientation = orientation(quaternion)?.convertTo(motionTracking.orientation)
    motionTracking.linearVelocity = linearVelocity(vector3)?.convertTo(motionTracking.linearVelocity)
    motionTracking.angularVelocity = angularVelocity(vector3)?.convertTo(motionTracking.angularVelocity)
    motionTracking.linearAcceleration = linearAcceleration(vector3)?.convertTo(motionTracking.linearAcceleration)
    motionTracking.angularAcceleration = angularAcceleration(vector3)?.convertTo(motionTracking.angularAcceleration)
    motionTracking.timestamp = timestamp()
    return motionTracking;
}
