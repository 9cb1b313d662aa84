package com.htc.vr.sdk

import android.app.Activity
import android.os.Looper
import com.htc.vr.host.ShadowComponentBridge
import com.htc.vr.host.ShadowVRClientCameraManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** VR on a Robolectric activity with a runtime that holds nothing yet: created, started and resumed, once its decorator has the server's answer. */
fun startedVR(): VR {
    freshRuntime()
    val vr = VR(Robolectric.buildActivity(Activity::class.java).create().get())
    vr.onCreate(null)
    vr.onStart()
    vr.onResume()
    shadowOf(Looper.getMainLooper()).idle()
    return vr
}

/** A runtime that holds nothing yet; unbinding as Android does. */
fun freshRuntime() {
    ShadowComponentBridge.reset()
    ShadowVRClientCameraManager.reset()
    shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
}

/** Waits for what the runtime is handed from other threads, running the main looper meanwhile. */
fun <T : Any> await(what: () -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
