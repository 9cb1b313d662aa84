/*
 * Runs the launch scenario as a demonstration rather than a check: it asserts nothing and only
 * prints the calls Unity received, so it fails only if a step throws.
 */
package com.htc.vr.unity

import com.htc.vr.sdk.VRHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host (README "Start"): the other apps' stand-ins are
 * served, WVRUnityVRActivity is launched, the server connection completes (the VR environment is
 * verified), the window gets focus and the surface a landscape size; what Unity got is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = VRHost()
        val app = host.launch()
        host.idle()
        app.get().onWindowFocusChanged(true)
        host.surface(app.get(), 2880 to 1600)

        println("Unity got:")
        host.unity().forEach { println("  $it") }
    }
}
