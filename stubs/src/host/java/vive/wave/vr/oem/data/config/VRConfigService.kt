// Stand-in for the OEM config app's VRConfigService (package vive.wave.vr.oem): IVRConfigService, a key/value store and the virtual-wall images and scales it is given.
package vive.wave.vr.oem.data.config

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap
import vive.wave.vr.oem.lib.IVRConfigService

class VRConfigService : Service() {
    /** The config: a test or the start puts values here; setConfigValue writes here too. */
    val values = ConcurrentHashMap<String, String>()

    @Volatile var wallTileImage: Bitmap? = null
    @Volatile var wallCameraImage: Bitmap? = null
    @Volatile var wallScaledTile = 0f
    @Volatile var wallScaledCamera = 0f
    @Volatile var wallExtendHeight = 0f

    private val binder = object : IVRConfigService.Stub() {
        override fun getConfigValue(key: String): String? = values[key]

        override fun setConfigValue(key: String, value: String?) {
            if (value == null) values.remove(key) else values[key] = value
        }

        override fun getVirtualWallTileImage(): Bitmap? = wallTileImage
        override fun getVirtualWallCameraImage(): Bitmap? = wallCameraImage
        override fun getVirtualWallScaledTile(): Float = wallScaledTile
        override fun getVirtualWallScaledCamera(): Float = wallScaledCamera
        override fun getVirtualWallExtendHeight(): Float = wallExtendHeight
    }

    override fun onBind(intent: Intent): IBinder = binder

    companion object {
        const val PACKAGE = "vive.wave.vr.oem"
        /** The action the unity and permission helpers resolve to this service. */
        const val ACTION = "com.htc.vr.intent.action.OEMVRConfigService"

        /**
         * The host's part under Robolectric: bindService reaches it by its class name (VR
         * decorators, config connector) and by its action (queryIntentServices then an explicit
         * bind, as the unity and permission helpers do).
         */
        fun serve() = com.htc.vr.core.server.serve(VRConfigService::class.java, PACKAGE, ACTION)
    }
}
