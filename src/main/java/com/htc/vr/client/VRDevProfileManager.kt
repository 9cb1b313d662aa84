/*
 * Obtains a VRDevProfile from the shared VRServiceManager on a background task.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class VRDevProfileManager(val mServiceManager: VRServiceManager) {

    fun acquireFirstAsync(): CompletableFuture<VRDevProfile?> {
        // Runs on the common ForkJoinPool, since no executor is given. It completes with null when
        // no service is acquired, and closing the profile releases the service.
        return CompletableFuture.supplyAsync {
            val service = mServiceManager.acquireService(IVRDevProfile::class.java.canonicalName!!)?.let { ReflectionHelper.asInterface(it, IVRDevProfile::class.java) as IVRDevProfile }
            if (service != null) VRDevProfile(service) { mServiceManager.releaseService(service) } else null
        }
    }
}
