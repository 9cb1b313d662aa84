/*
 * Holds a point or direction as three mutable floats; the defaults equal identity, the origin.
 */
package com.htc.vr

/**
 * A mutable 3D vector. identity gives a new origin on every call, since callers write into it.
 */
data class Vector3(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f
) {
    companion object {
        val identity: Vector3
            get() = Vector3(0f, 0f, 0f)
    }
}
