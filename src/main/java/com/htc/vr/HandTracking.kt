/*
 * Pairs right and left hands with a timestamp; each hand is nullable but starts as a default Hand.
 */
package com.htc.vr

data class HandTracking(
    var right: Hand? = Hand(),
    var left: Hand? = Hand(),
    var timestamp: Long = 0L
)
