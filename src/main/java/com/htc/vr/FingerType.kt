package com.htc.vr

/**
 * The hand finger type.
 *
 * @property value The numeric value of the finger type.
 */
enum class FingerType(val value: Int) {
    /** The thumb finger. */
    Thumb(1),

    /** The index finger. */
    Index(2),

    /** The middle finger. */
    Middle(3),

    /** The ring finger. */
    Ring(4),

    /** The pinky finger. */
    Pinky(5);


    companion object {
        /**
         * To find the according finger type by the specified value.
         *
         * @param value The lookup value.
         * @return The according finger type, or null if none matches.
         */
        fun getByValue(value: Int): FingerType? {
            // Linear scan over the five types. Values start at 1, so 0 or anything outside 1 to 5
            // returns null rather than throwing.
            for (type in values()) {
                if (type.value == value) return type
            }

            return null
        }
    }
}
