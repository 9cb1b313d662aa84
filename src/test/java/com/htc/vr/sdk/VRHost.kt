/*
 * Sets up the Android side that VR tests run against, under Robolectric. The constructor resets
 * the platform shadow's state, pauses the Choreographer, and serves the VR server, the OEM config
 * service and the overlay service. Tests then call start() to bring a VR instance up on an
 * activity, or launch() to build the app's Unity activity. clientReady(), surface() and idle()
 * drive the runtime and window events that a device would send. The platform getter and
 * clientReady() need start() to have run first.
 */
package com.htc.vr.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.util.Base64
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.overlay.VROverlayServiceManager
import com.htc.vr.core.server.serve
import com.htc.vr.host.ShadowVRPlatform
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform
import com.htc.vr.unity.WVRUnityVRActivity
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceView
import vive.wave.vr.oem.data.config.VRConfigService

/**
 * The host's part for a VR container: the VR server, the OEM config service and the overlay
 * service stand-ins served and a fresh runtime; start() then runs VR on an activity, launch() the
 * app's activity (WVRUnityVRActivity).
 */
class VRHost {
    val app = RuntimeEnvironment.getApplication()!!
    val server: VRClientService
    val config: VRConfigService
    val overlay: VROverlayServiceManager
    lateinit var vr: VR

    init {
        // Runs before any service is served, so recorded config, overlays and loading frames from
        // an earlier test are not seen by this one.
        ShadowVRPlatform.reset()
        freshRuntime()
        // Vsync follows the clock, as a display's does; unpaused, Robolectric moves the clock on
        // at each frame the runtime's vsync thread asks for.
        ShadowChoreographer.setPaused(true)
        // The three service handles are kept so tests can preload config values before start() and
        // inspect the callback and events afterwards.
        server = serve(VRClientService::class.java)
        config = VRConfigService.serve()
        overlay = VROverlayServiceManager.serve()
    }

    /**
     * vr is lateinit, so reading this before start() throws instead of returning null.
     */
    val platform get() = vr.mVRPlatform as WvrVRPlatform

    /** Created, started, resumed; the server connection completes (environment verified). */
    fun start(): VRHost {
        vr = startedVR()
        return this
    }

    /** The runtime's call once it renders: the overlay callback is registered. */
    fun clientReady(): VRHost {
        platform.triggerClientReady()
        // Work the connector posts to its own handler runs only when that looper is idled; without
        // this, the pushed config would not be visible when the call returns.
        shadowOf(platform.mConfigServiceConnector.mHandler.looper).idle()
        return this
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launches the app's activity as Android does: created, started, resumed; the server answers on idle(). */
    fun launch(): ActivityController<WVRUnityVRActivity> {
        // Resets app and runtime state before building the activity, so a launch does not inherit
        // the state left by start().
        freshApp()
        freshRuntime()
        return Robolectric.buildActivity(WVRUnityVRActivity::class.java).create().start().resume()
    }

    /** The window system's part: the presented view's surface is created with this size, or (null) goes. */
    fun surface(activity: Activity, size: Pair<Int, Int>?) {
        // Expects the content view's first child to be the player ViewGroup, with the SurfaceView
        // as its first child; any other layout fails on the casts.
        val player = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // A null size gives a 0x0 frame, used only for the destroy call.
        val frame = Rect(0, 0, size?.first ?: 0, size?.second ?: 0)
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurfaceFrame() = frame
        }
        // Iterates over a copied list, so callbacks that add or remove holders during the call do
        // not disturb the loop. Surface creation is always followed by surfaceChanged with format
        // 0 and the frame's width and height.
        for (callback in shadowOf(player.getChildAt(0) as SurfaceView).fakeSurfaceHolder.callbacks.toList<SurfaceHolder.Callback>()) {
            if (size == null) {
                callback.surfaceDestroyed(holder)
            } else {
                callback.surfaceCreated(holder)
                callback.surfaceChanged(holder, 0, frame.width(), frame.height())
            }
        }
    }

    /** What Unity got, in order: messages and lifecycle calls, as its stand-in logged them. */
    fun unity(): List<String> = ShadowLog.getLogsForTag("Unity").map { it.msg }
}

/**
 * ARGB_8888 bitmaps; only their width and height are checked by the tests.
 */
fun bitmap(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

/** A PNG of the given size as base64, as the config service carries images. */
fun png64(width: Int, height: Int): String = ByteArrayOutputStream().let {
    // PNG is lossless, so the quality argument has no effect on the output.
    bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, it)
    // NO_WRAP keeps the base64 on one line, so it can be placed inside a JSON string without
    // escaping.
    Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
}
