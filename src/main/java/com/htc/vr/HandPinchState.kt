/*
 * Describes a pinch as one kind of hand pose, with strength, origin, direction and the pinching
 * finger.
 */
package com.htc.vr

data class HandPinchState(
    var strength: Float = 0f,
    var origin: Vector3 = Vector3.identity,
    var direction: Vector3 = Vector3.identity,
    var finger: FingerType = FingerType.Index
) : HandPoseState()
