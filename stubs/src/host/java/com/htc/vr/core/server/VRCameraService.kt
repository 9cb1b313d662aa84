// Stand-in for the VR server app's camera manager (IVRCameraManager, IVRCamera): announces the cameras it is given and records attached surfaces.
package com.htc.vr.core.server

import android.os.IBinder
import android.view.Surface
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.IVRCamera
import com.htc.vr.core.IVRCameraListener
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.ext.toBundle

class VRCameraManagerStandIn : IVRCameraManager.Stub() {
    private val listeners = mutableListOf<IVRCameraListener>()
    private val cameras = mutableListOf<VRCameraStandIn>()

    @Synchronized
    override fun registerCameraListener(listener: IVRCameraListener) {
        listeners.add(listener)
        cameras.forEach { listener.onCameraAvailable(it) }
    }

    @Synchronized
    override fun unregisterCameraListener(listener: IVRCameraListener) {
        listeners.removeAll { it.asBinder() == listener.asBinder() }
    }

    @Synchronized
    fun plug(camera: VRCameraStandIn) {
        cameras.add(camera)
        listeners.forEach { it.onCameraAvailable(camera) }
    }

    @Synchronized
    fun unplug(camera: VRCameraStandIn) {
        cameras.remove(camera)
        listeners.forEach { it.onCameraUnavailable(camera) }
    }
}

class VRCameraStandIn(private val info: VRCameraInfo) : IVRCamera.Stub() {
    /** Surfaces the image updates go to, by client token. */
    val surfaces = mutableMapOf<IBinder, Surface>()

    override fun getVRCameraInfo2(token: IBinder) = info.toBundle()

    @Synchronized
    override fun registerImageUpdateSurface(token: IBinder, surface: Surface) {
        surfaces[token] = surface
    }

    @Synchronized
    override fun unregisterImageUpdateSurface(token: IBinder) {
        surfaces.remove(token)
    }

    /** The device's part: one frame drawn into every attached surface. */
    @Synchronized
    fun feed() = surfaces.values.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
}
