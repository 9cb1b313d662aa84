/*
 * Holds an input's id, capability and axis type, and converts them to and from a Bundle. Two
 * attributes count as equal when their ids match.
 */
package com.htc.vr.core

import android.os.Bundle
import java.lang.reflect.Field

data class InputAttribute(val id: Int = 0,
                          val capability : Int = 0,
                          val axisType: Int = 0
) {
   companion object {
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun from(bundle: Bundle?): InputAttribute {
            if (bundle == null) {
                return InputAttribute()
            }
            // newInstance needs a no-arg constructor, which exists because every constructor
            // parameter has a default. Matching keys then overwrite fields even though the
            // properties are val.
            val clazz = InputAttribute::class.java
            // Copy every bundle entry into the field of the same name, ignoring unknown keys
            return clazz.newInstance().apply {
                bundle.keySet().forEach { key ->
                    val value = bundle.get(key)
                    try {
                        val field: Field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        // Field.set throws IllegalArgumentException when a value's type does not
                        // fit the field, for example a String stored under the key id.
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
        }
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    override fun equals(other: Any?): Boolean {
        return other is InputAttribute && id == other.id
    }

    // Consistent with equals, which compares ids only
    override fun hashCode(): Int = id
}
