package com.htc.vr.sdk

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VRTest {

    @Test
    fun callsBeforeTheDecoratorConnectsAreReplayedOnThePlatform() {
        // No VR server: binding it fails, as on a device without the server app.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.setUnbindServiceCallsOnServiceDisconnected(false)
        app.declareComponentUnbindable(ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRClientService"))
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val vr = VR(activity)
        val view = View(activity)

        vr.onCreate(null)
        vr.onStart()
        vr.onResume()
        vr.setPresentView(view)
        assertTrue(vr.mVRPlatform is DeferredVRPlatform)
        assertNull(view.parent)

        shadowOf(Looper.getMainLooper()).idle()

        val platform = vr.mVRPlatform as WvrVRPlatform
        // Replayed in call order: onCreate gave the overlay host its activity, then onResume
        // resumed it, then the view was presented.
        val overlay = platform.mConnector as VROverlayServiceManagerDecorator
        assertTrue(overlay.isResumed)
        assertSame(view, content.getChildAt(0))
        assertTrue(VRClientCameraManager.getVRCameraManager() is OldVRCameraManager)

        // Once connected, calls reach the platform at once.
        val next = View(activity)
        vr.setPresentView(next)
        assertSame(next, content.getChildAt(0))
    }
}
