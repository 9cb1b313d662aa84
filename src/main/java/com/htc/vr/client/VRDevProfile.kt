/*
 * Fetches a device profile from a remote IVRDevProfile as a Bundle and copies each entry into the
 * DevProfile field of the same name. close hands the service back through the release callback
 * supplied by its creator.
 */
package com.htc.vr.client

import android.os.Bundle
import com.htc.vr.DevProfile
import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.Logger

class VRDevProfile(private val mService: IVRDevProfile, private val mReleaseService: ()->Unit) : AutoCloseable {

    fun load(): DevProfile {
        return try {
            from(mService.load())
        } catch (e: Exception) {
            Logger.w("[VRProfile] $e")
            e.printStackTrace()
            DevProfile()
        }
    }

    private fun from(bundle: Bundle?): DevProfile {
        if (bundle == null)
            return DevProfile()

        return DevProfile::class.java.newInstance().apply {
            // For example, a key matching a declared field is copied, and an unknown key is
            // skipped. A value whose type does not fit its field makes field.set throw, and load
            // then returns a default profile.
            bundle.keySet().forEach { key ->
                val value = bundle.get(key)
                try {
                    val field = DevProfile::class.java.getDeclaredField(key)
                    field.isAccessible = true
                    field.set(this, value)
                } catch (e: NoSuchFieldException) {
                    // keys without a matching field are skipped
                }
            }
        }
    }

    override fun close() {
        mReleaseService()
    }
}
