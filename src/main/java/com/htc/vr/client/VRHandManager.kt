/*
 * Hands out hand gesture and hand tracking wrappers built on services acquired from
 * VRServiceManager. Each acquire runs on a background thread through supplyAsync and gives the
 * wrapper a callback that releases its service.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.IVRHandTrackerManager
import java.util.concurrent.CompletableFuture

class VRHandManager internal constructor(
  private val mServiceManager: VRServiceManager
) {

  /**
   * Acquire the hand gesture manager asynchronously.
   */
  fun acquireHandGestureAsync(listener: VRHandGesture.Listener): CompletableFuture<VRHandGesture?> {
    return CompletableFuture.supplyAsync {
      val service: IVRHandGestureManager? = mServiceManager.acquireService()
      // When no service is available, the future completes with null instead of failing.
      service?.let {
        VRHandGesture(it, listener) { mServiceManager.releaseService(it) }
      }
    }
  }

  /**
   * Acquire the hand tracking manager asynchronously.
   */
  fun acquireHandTrackingAsync(listener: VRHandTracking.Listener): CompletableFuture<VRHandTracking?> {
    return CompletableFuture.supplyAsync {
      val service: IVRHandTrackerManager? = mServiceManager.acquireService()
      service?.let {
        VRHandTracking(it, listener) { mServiceManager.releaseService(it) }
      }
    }
  }
}
