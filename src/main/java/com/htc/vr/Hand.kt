/*
 * Mutable record of one tracked hand's pose, velocities, five fingers, confidence and optional
 * pose state.
 */
package com.htc.vr

/**
 * Velocities and pose default to null, so readers must handle their absence.
 */
data class Hand(
    var position: Vector3 = Vector3.identity,
    var orientation: Quaternion = Quaternion.identity,
    var linearVelocity: Vector3? = null,
    var angularVelocity: Vector3? = null,
    var thumb: Finger = Finger(),
    var index: Finger = Finger(),
    var middle: Finger = Finger(),
    var ring: Finger = Finger(),
    var pinky: Finger = Finger(),
    var confidence: Float = 0f,
    var pose: HandPoseState? = null
)
