package com.htc.vr

/**
 * The gesture type.
 *
 * @property value The numeric value of the gesture type.
 */
enum class GestureType(val value: Int) {
    /** Invalid gesture. */
    INVALID(0),

    /** Unknown gesture. */
    UNKNOWN(1),

    /** The fist gesture. */
    FIST(2),

    /** The five gesture. */
    FIVE(3),

    /** The OK gesture. */
    OK(4),

    /** The thumb up gesture. */
    THUMB_UP(5),

    /** The index up gesture. */
    INDEX_UP(6),
}
