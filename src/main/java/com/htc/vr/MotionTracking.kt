package com.htc.vr

/**
 * Motion tracking information
 */
data class MotionTracking (
        /**
         * position (m)
         */
        var position: Vector3? = null,
        /**
         * orientation
         */
        var orientation: Quaternion? = null,
        /**
         * linear velocity (m/s)
         */
        var linearVelocity: Vector3? = null,
        /**
         * angular velocity (rad/s)
         */
        var angularVelocity: Vector3? = null,
        /**
         * linear acceleration (m/s^2)
         */
        var linearAcceleration: Vector3? = null,
        /**
         * angular acceleration (rad/s^2)
         */
        var angularAcceleration: Vector3? = null,
        /**
         * timestamp
         */
        var timestamp: Long = 0
)
