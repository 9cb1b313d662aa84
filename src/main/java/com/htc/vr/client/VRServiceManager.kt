/*
 * Lets clients acquire and release remote services by interface, turning RemoteException into a
 * log entry. The typed acquire looks up the binder by the interface's canonical class name and
 * wraps it through ReflectionHelper. Release takes either a binder or an interface and forwards
 * the binder.
 */
package com.htc.vr.client

import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper

class VRServiceManager internal constructor(
  private val mService: IVRServiceManager
) {

  /**
   * Acquire a service by its interface name.
   */
  fun acquireService(interfaceName: String): IBinder? {
    return try {
      mService.acquireService(interfaceName)
    } catch (ex: RemoteException) {
      // A dead remote returns null, the same as an unavailable service.
      Logger.w("[VRServiceManager] remote is dead")
      null
    }
  }

  /**
   * Acquire a service of type [T].
   */
  inline fun <reified T : IInterface> acquireService(): T? {
    // Throws for local or anonymous interface types, whose canonical name is null.
    val interfaceName = T::class.java.canonicalName!!
    val service = acquireService(interfaceName)
    return service?.let { ReflectionHelper.asInterface(it, T::class.java) as T }
  }

  /**
   * Release an acquired service.
   */
  fun releaseService(binder: IBinder) {
    try {
      mService.releaseService(binder)
    } catch (ex: RemoteException) {
      Logger.w("[VRServiceManager], remote is dead")
    }
  }

  /**
   * Release an acquired service.
   */
  fun releaseService(service: IInterface) {
    val binder = service.asBinder()
    releaseService(binder)
  }
}
