/*
 * Describes a client's version as a code and a name, and rebuilds one from a Bundle by writing
 * each matching key onto the field of that name through reflection.
 */
package com.htc.vr.core

import android.os.Bundle

import java.lang.reflect.Field

data class VRClientProfile (
    val versionCode: Int = 0,
    val versionName: String = ""
) {
    fun toBundle() = BundleHelper.toBundle(this)
    companion object {
        // Copies each bundle entry onto the field of the same name; keys without a field are skipped.
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun from(bundle: Bundle): VRClientProfile =
            VRClientProfile::class.java.newInstance().apply {
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    try {
                        val field: Field = VRClientProfile::class.java.getDeclaredField(key)
                        field.isAccessible = true
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
    }
}
