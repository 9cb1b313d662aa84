/*
 * Holds two client switches and moves them into and out of a Bundle; from starts from a default
 * instance and then overwrites it by reflection, one bundle key at a time.
 */
package com.htc.vr.core

import android.os.Bundle

import java.lang.reflect.Field

data class VRClientConfiguration(
    var useRemoteCompositor: Boolean = false,
    var useRemoteCamera: Boolean = true
) {
    fun toBundle() = BundleHelper.toBundle(this)
    companion object {
        // Copies each bundle entry onto the field of the same name; keys without a field are skipped.
        fun from(bundle: Bundle?) =
            if (bundle==null)
                VRClientConfiguration()
            else
                VRClientConfiguration::class.java.newInstance().apply {
                    for (key in bundle.keySet()) {
                        val value = bundle.get(key)
                        try {
                            val field: Field = VRClientConfiguration::class.java.getDeclaredField(key)
                            field.isAccessible = true
                            // A value whose type does not fit the field, such as a String under
                            // useRemoteCamera, makes set throw IllegalArgumentException, which is
                            // not caught here.
                            field.set(this, value)
                        } catch (e: NoSuchFieldException) {
                        }
                    }
                }
    }
}
