/*
 * Tracks camera availability pushed by the service through a listener that is registered at
 * construction and removed by close. acquireFirst chains onto a future that onCameraAvailable
 * completes. onCameraUnavailable completes the closed future held by existing VRCameras and then
 * replaces both futures, so later acquires wait for the next camera.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRCamera
import com.htc.vr.core.IVRCameraListener
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.Logger
import java.util.concurrent.CompletableFuture

class VRCameraManager(
        val mBinder: IVRCameraManager
): AutoCloseable {

    private val mCameraListener = object : IVRCameraListener.Stub() {
        override fun onCameraAvailable(binder: IVRCamera) {
            Logger.i("[VRCameraManager] onCameraAvailable")
            // Shares its lock with the @Synchronized acquireFirst, so a field swap never
            // interleaves with an acquire.
            synchronized(this@VRCameraManager) {
                // A repeat call on a completed future is ignored, so the first binder is kept.
                mActiveCamera.complete(binder)
            }
        }

        override fun onCameraUnavailable(binder: IVRCamera) {
            Logger.i("[VRCameraManager] onCameraUnavailable")

            synchronized(this@VRCameraManager) {
                mActiveCameraClosed.complete(Unit)
                mActiveCameraClosed = CompletableFuture()
                mActiveCamera = CompletableFuture()
            }
        }
    }

    private var mActiveCamera = CompletableFuture<IVRCamera>()
    private var mActiveCameraClosed = CompletableFuture<Unit>()

    /**
     * Registration comes after both futures exist, so callbacks never see them uninitialized.
     */
    init {
        mBinder.registerCameraListener(mCameraListener)
    }

    @Synchronized
    fun acquireFirst(): CompletableFuture<VRCamera> {
        Logger.i("[VRCameraManager] acquireFirst")
        // The lambda reads mActiveCameraClosed when it runs, so it picks up the closed future that
        // is current at that moment.
        return mActiveCamera.thenApply { binder -> VRCamera(binder, mActiveCameraClosed) }
    }

    override fun close() {
        mBinder.unregisterCameraListener(mCameraListener)
    }

}
