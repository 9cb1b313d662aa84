/*
 * Carries an optional IVRClient and moves it to and from a Bundle through BundleHelper's serialize
 * and deserialize.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRComponentConfiguration(
    var client: IVRClient? = null
) {
    @Throws(Throwable::class)
    fun toBundle() = BundleHelper.serialize(this)
    companion object {
        fun fromBundle(bundle: Bundle?) =
            if (bundle == null)
                // A null bundle yields a configuration with no client.
                VRComponentConfiguration()
            else
                BundleHelper.deserialize(
                    bundle,
                    VRComponentConfiguration::class.java
                ) as VRComponentConfiguration
    }
}
