package com.htc.vr.client

import com.htc.vr.component.IVRHmd
import java.util.concurrent.CompletableFuture

class VRHmdManager internal constructor(
  private val mServiceManager: VRServiceManager
) {

  /**
   * Acquire the HMD manager asynchronously. Invoke VRHmd.close() once you are finished with the VRHmd.
   */
  fun acquireFirstAsync(): CompletableFuture<VRHmd?> {
    // Runs on the common pool. The result is null when the service is unavailable or the remote is
    // dead.
    return CompletableFuture.supplyAsync {
      // VRHmd.close invokes the second parameter to release the acquired service.
      mServiceManager.acquireService<IVRHmd>()?.let {
        VRHmd(it) { mServiceManager.releaseService(it) }
      }
    }
  }
}
