package com.htc.vr

/**
 * The client profile about the capability of the device.
 *
 * @constructor Creates an instance.
 */
data class DevProfile(
    /** Whether the passthrough image is available. */
    var hasPassthroughImage: Boolean = false,
    /** Whether the passthrough overlay is available. */
    var hasPassthroughOverlay: Boolean = false,
    /** Whether hand tracking is available. */
    var hasHandTracking: Boolean = false,
    /** Whether hand gesture is available. */
    var hasHandGesture: Boolean = false,
)
