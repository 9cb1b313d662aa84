package com.htc.vr

/**
 * The data struct of a finger.
 *
 * @constructor Creates an instance.
 */
data class Finger(
    /** The position of 1st joint of the finger start from the base */
    var joint1: Vector3 = Vector3.identity,
    /** The position of 2nd joint of the finger start from the base */
    var joint2: Vector3 = Vector3.identity,
    /** The position of 3rd joint of the finger start from the base */
    var joint3: Vector3 = Vector3.identity,
    /** The position of finger tip */
    var tip: Vector3 = Vector3.identity,
)
