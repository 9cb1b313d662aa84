/*
 * Holds the gesture type reported for each hand, plus a timestamp.
 */
package com.htc.vr

data class HandGestureState(
    var right: GestureType = GestureType.INVALID,
    var left: GestureType = GestureType.INVALID,
    var timestamp: Long = 0L
)
