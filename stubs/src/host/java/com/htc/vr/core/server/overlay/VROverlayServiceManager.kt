// Stand-in for the VR server app's overlay service manager (com.htc.vr.core.server.overlay.VROverlayServiceManager): keeps the VR activity's callback, records what the activity tells it, hands out a pass-through overlay.
package com.htc.vr.core.server.overlay

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.htc.vr.core.remote
import com.htc.vr.sdk.VREventType
import com.htc.vr.sdk.VRInputId
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback
import com.htc.vr.sdk.overlay.IVROverlayServiceManager
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi
import java.util.concurrent.CopyOnWriteArrayList

class VROverlayServiceManager : Service() {
    /** The activity's callback as last registered, and the version it gave; the service calls back through it. */
    @Volatile var callback: IVROverlayActivityCallback? = null
    @Volatile var callbackVersion: String? = null

    /** What the activity told the service, in order. */
    val events = CopyOnWriteArrayList<String>()

    val passThrough = PassThroughOverlay()

    private val manager = object : IVROverlayServiceManager.Stub() {
        override fun registerCallbackVersion(version: String, callback: IVROverlayActivityCallback?) {
            callbackVersion = version
            // Held as another process holds it: calls back go through the binder.
            this@VROverlayServiceManager.callback =
                callback?.let { IVROverlayActivityCallback.Stub.asInterface(remote(it.asBinder())) }
        }

        override fun onVROverlayResume() { events += "resume" }
        override fun onVROverlayPause() { events += "pause" }
        override fun onVROverlayDestroy() { events += "destroy" }
        override fun triggerClientReady() { events += "clientReady" }
        override fun onButtonEvent(type: VREventType?, id: VRInputId?) { events += "button $type $id" }
        override fun onButtonDeviceEvent(type: VREventType?, id: VRInputId?, displayId: Int) {
            events += "buttonDevice $type $id $displayId"
        }
        override fun onReceiveEvent(eventType: Int, inputId: Int, displayId: Int) {
            events += "event $eventType $inputId $displayId"
        }
        override fun onRayEvent(eventType: Int, x: Float, y: Float, deviceId: Int) { events += "ray $eventType $x $y $deviceId" }
        override fun onInteractionModeChange(mode: Int) { events += "interactionMode $mode" }
        override fun onGazeTriggerTypeChange(type: Int) { events += "gazeTrigger $type" }
        override fun onOverlayShow(id: Int) { events += "show $id" }
        override fun onOverlayDismiss(id: Int) { events += "dismiss $id" }
        override fun onDefaultTriggerIdChanged(id: VRInputId?) { events += "defaultTrigger $id" }
        override fun getPassThroughCallback(): IVRPassThroughOverlayApi = passThrough
    }

    override fun onBind(intent: Intent): IBinder = manager

    /** The pass-through overlay: records what it is told. */
    class PassThroughOverlay : IVRPassThroughOverlayApi.Stub() {
        val calls = CopyOnWriteArrayList<String>()
        override fun hide(z: Boolean) { calls += "hide $z" }
        override fun show(z: Boolean) { calls += "show $z" }
        override fun start(z: Boolean) { calls += "start $z" }
        override fun stop(z: Boolean) { calls += "stop $z" }
        override fun setParameter(bundle: Bundle?) { calls += "setParameter $bundle" }
    }

    companion object {
        val COMPONENT = ComponentName("com.htc.vr.core.server", VROverlayServiceManager::class.java.name)

        /** The host's part under Robolectric: bindService reaches it behind a binder that parcels every call, as across processes. */
        fun serve() = com.htc.vr.core.server.serve(VROverlayServiceManager::class.java, wrap = ::remote)
    }
}
