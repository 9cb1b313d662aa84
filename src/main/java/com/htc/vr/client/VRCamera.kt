/*
 * Wraps an IVRCamera binder for client code. It reads camera info and registers or unregisters a
 * Surface for image updates. Every call passes the same Binder token, created once for each
 * instance. Every remote method catches RemoteException, logs it, and does not rethrow it; when
 * that happens, getVRCameraInfo returns null. futureClosed is handed in by the creator and
 * completes when that creator learns the camera is gone.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import android.view.Surface
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.IVRCamera
import com.htc.vr.core.Logger
import com.htc.vr.ext.fromBundle
import java.util.concurrent.CompletableFuture

class VRCamera internal constructor(
        internal val binder: IVRCamera,
        val futureClosed: CompletableFuture<Unit>
) {

    private val mVRCamera = binder
    /**
     * Each VRCamera gets its own token, so two wrappers around one binder present different
     * tokens.
     */
    private val mToken = Binder()

    fun getVRCameraInfo(): VRCameraInfo? {
        Logger.i("[VRCamera] ==== getVRCameraInfo2 " + mToken)
        try {
            val bundle = mVRCamera.getVRCameraInfo2(mToken)
            // A null bundle from the service yields null rather than an empty VRCameraInfo.
            return bundle?.let { VRCameraInfo.fromBundle(it) }
        } catch (e: RemoteException) {
            Logger.w("[VRCamera] $e")
            e.printStackTrace()
            return null
        }
    }

    fun attachSurface(surface: Surface) {
        Logger.i("[VRCamera] attachSurface")
        try {
            mVRCamera.registerImageUpdateSurface(mToken, surface)
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] $ex")
            ex.printStackTrace()
        }
    }

    fun detachSurface() {
        Logger.i("[VRCamera] detachSurface")
        try {
            mVRCamera.unregisterImageUpdateSurface(mToken)
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] $ex")
            ex.printStackTrace()
        }
    }

    /**
     * Copies each bundle entry by reflection into the VRCameraInfo field with the same name. Keys
     * without a matching declared field are skipped through NoSuchFieldException. A null bundle
     * gives a default instance.
     */
    private fun from(bundle: Bundle?): VRCameraInfo {
        if (bundle == null) {
            return VRCameraInfo()
        }
        // Needs a no-argument constructor on VRCameraInfo.
        val obj = VRCameraInfo::class.java.newInstance()
        for (key in bundle.keySet()) {
            var value = bundle.get(key)
            try {
                val field = VRCameraInfo::class.java.getDeclaredField(key)
                field.isAccessible = true

                // lensInfo must be a List or an Array of Bundles, and each element becomes a
                // LensInfo in the same way. Both branches produce a List. Any other value,
                // including null, throws RuntimeException, and a non-Bundle element throws
                // ClassCastException; neither exception is caught here.
                if ("lensInfo" == key) {
                    if (value is List<*>) {
                        value = value.map {
                            val lensBundle = it as Bundle
                            val lensInfo = VRCameraInfo.LensInfo::class.java.newInstance()
                            for (key2 in lensBundle.keySet()) {
                                val value2 = lensBundle.get(key2)
                                try {
                                    val field2 = VRCameraInfo.LensInfo::class.java.getDeclaredField(key2)
                                    field2.isAccessible = true
                                    field2[lensInfo] = value2
                                } catch (e: NoSuchFieldException) {
                                }

                            }

                            lensInfo
                        }
                    } else if (value is Array<*>) {
                        value = value.map {
                            val lensBundle = it as Bundle
                            val lensInfo = VRCameraInfo.LensInfo::class.java.newInstance()
                            for (key2 in lensBundle.keySet()) {
                                val value2 = lensBundle.get(key2)
                                try {
                                    val field2 = VRCameraInfo.LensInfo::class.java.getDeclaredField(key2)
                                    field2.isAccessible = true
                                    field2[lensInfo] = value2
                                } catch (e: NoSuchFieldException) {
                                }

                            }

                            lensInfo
                        }
                    } else {
                        throw RuntimeException("unsupported type: $value")
                    }
                }
                // A value whose type does not fit the field makes set throw
                // IllegalArgumentException, which is not caught.
                field[obj] = value
            } catch (nsfe: NoSuchFieldException) {
            }

        }
        return obj
    }

}
