/*
 * Reports a compositor's display size, per-eye size and refresh rate, converting to a Bundle and
 * rebuilding from one by reflective field writes.
 */
package com.htc.vr.core

import android.os.Bundle

import java.lang.reflect.Field

data class VRCompositorInfo(
    val displayWidth: Int = 0,
    val displayHeight: Int = 0,
    val displayRefreshRate: Float = .0f,
    val eyeWidth: Int = 0,
    val eyeHeight: Int = 0
) {
    fun toBundle() = BundleHelper.toBundle(this)
    companion object {
        // Copies each bundle entry onto the field of the same name; keys without a field are skipped.
        fun from(bundle: Bundle?) =
            if (bundle==null)
                VRCompositorInfo()
            else
                VRCompositorInfo::class.java.newInstance().apply {
                    // For example, a bundle with displayWidth 1440 and an extra key "mode" gives
                    // displayWidth 1440, skips "mode", and leaves the other fields at 0.
                    for (key in bundle.keySet()) {
                        val value = bundle.get(key)
                        try {
                            val field: Field = VRCompositorInfo::class.java.getDeclaredField(key)
                            field.isAccessible = true
                            // The boxed value must match the field type: a Double under
                            // displayRefreshRate, a float field, makes set throw
                            // IllegalArgumentException.
                            field.set(this, value)
                        } catch (e: NoSuchFieldException) {
                        }
                    }
                }
    }
}
