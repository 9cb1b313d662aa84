/*
 * Shared setup for the runtime tests. freshRuntime and freshApp clear process-wide static state
 * left by earlier tests, startedVR brings a VR up to resumed, and await polls for results
 * delivered from other threads.
 */
package com.htc.vr.sdk

import android.app.Activity
import android.os.Looper
import com.htc.vr.host.ShadowComponentBridge
import com.htc.vr.host.ShadowVRClientCameraManager
import com.htc.vr.ime.client.IMEManager
import com.htc.vr.permission.client.PermissionManager
import com.htc.vr.unity.ContentProvider
import com.htc.vr.unity.InteractionModeSetting
import com.htc.vr.unity.RecordSetting
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** VR on a Robolectric activity with a runtime that holds nothing yet: created, started and resumed, once its decorator has the server's answer. */
fun startedVR(): VR {
    freshRuntime()
    val vr = VR(Robolectric.buildActivity(Activity::class.java).create().get())
    vr.onCreate(null)
    vr.onStart()
    vr.onResume()
    // Idling the main looper lets queued work, such as the server's answer, run before the VR is
    // returned.
    shadowOf(Looper.getMainLooper()).idle()
    return vr
}

/** A runtime that holds nothing yet; unbinding as Android does. */
fun freshRuntime() {
    // Shared by every connector of the process: a new process starts without them, and with
    // fade-out durations of 1.
    VRBaseServiceConnector.mBundle = null
    VRBaseServiceConnector.mLoadingAnimation.clear()
    ReflectionHelpers.setStaticField(VRPlatform::class.java, "mFadeOutDuration", 1)
    ReflectionHelpers.setStaticField(VRPlatform::class.java, "mFadeOutDurationOEM", 1)
    // The shadows record what the runtime holds and receives; resetting them keeps one test's
    // records out of the next.
    ShadowComponentBridge.reset()
    ShadowVRClientCameraManager.reset()
    // Unbinding will not report onServiceDisconnected.
    shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
}

/** A new process of the app: the singletons its activity and Unity's scripts take are not made yet. */
fun freshApp() {
    for (cls in listOf(PermissionManager::class.java, IMEManager::class.java, ContentProvider::class.java,
            InteractionModeSetting::class.java, RecordSetting::class.java)) {
        // With each mInstance nulled, the next instance these classes are asked for is built anew.
        ReflectionHelpers.setStaticField(cls, "mInstance", null)
    }
}

/** Waits for what the runtime is handed from other threads, running the main looper meanwhile. */
fun <T : Any> await(what: () -> T?): T {
    // Tries up to 1000 times, 10 ms apart, so roughly 10 seconds plus looper time pass before it
    // throws.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
