package com.htc.vr.sdk

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.overlay.VROverlayServiceManager
import com.htc.vr.core.server.serve
import com.htc.vr.host.ShadowVRPlatform
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vive.wave.vr.oem.data.config.VRConfigService

/**
 * The host's part for a VR container: the VR server, the OEM config service and the overlay
 * service stand-ins served and a fresh runtime; start() then runs VR on an activity.
 */
class VRHost {
    val app = RuntimeEnvironment.getApplication()!!
    val config: VRConfigService
    val overlay: VROverlayServiceManager
    lateinit var vr: VR

    init {
        ShadowVRPlatform.reset()
        // Shared by every connector of the process: a new process starts without them.
        VRBaseServiceConnector.mBundle = null
        VRBaseServiceConnector.mLoadingAnimation.clear()
        serve(VRClientService::class.java)
        config = VRConfigService.serve(app)
        overlay = VROverlayServiceManager.serve(app)
    }

    val platform get() = vr.mVRPlatform as WvrVRPlatform

    /** Created, started, resumed; the server connection completes (environment verified). */
    fun start(): VRHost {
        vr = startedVR()
        return this
    }

    /** The runtime's call once it renders: the overlay callback is registered. */
    fun clientReady(): VRHost {
        platform.triggerClientReady()
        shadowOf(platform.mConfigServiceConnector.mHandler.looper).idle()
        return this
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

fun bitmap(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

/** A PNG of the given size as base64, as the config service carries images. */
fun png64(width: Int, height: Int): String = ByteArrayOutputStream().let {
    bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, it)
    Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
}
