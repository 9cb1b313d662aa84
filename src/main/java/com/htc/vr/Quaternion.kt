/*
 * Holds a rotation as four mutable floats; the defaults equal identity, the no-rotation value (0,
 * 0, 0, 1).
 */
package com.htc.vr

/**
 * A mutable rotation quaternion. identity gives a new (0, 0, 0, 1) on every call, since callers
 * write into it.
 */
data class Quaternion(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f,
    var w: Float = 1f
) {
    companion object {
        val identity: Quaternion
            get() = Quaternion(0f, 0f, 0f, 1f)
    }
}
