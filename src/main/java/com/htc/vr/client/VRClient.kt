/*
 * Wraps a remote IVRClient connection and exposes camera, HMD, profile and hand managers, each
 * created on first access and then cached. A client comes either from bindAsync, which binds the
 * service and owns that binding, or from createAsync, which wraps an already obtained service and
 * owns no binding. Binder death is only logged, and close releases the camera manager, the death
 * link and any binding, in that order.
 */
package com.htc.vr.client

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRClient
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class VRClient private constructor(private val mService: IVRClient, private val mBinding: AsyncServiceBinding?) : AutoCloseable {
    val binder: IBinder = mService.asBinder()

    /**
     * Only logs the death; managers already created keep their remote references, and nothing
     * reconnects.
     */
    private val mDeathRecipient = IBinder.DeathRecipient { Logger.e("[VRClient] detect server binderDied") }

    /**
     * The HMD, profile and hand managers all share this one VRServiceManager; a null result or
     * RemoteException gives null, and lazy caches that null, so the remote call is never retried.
     */
    private val serviceManager: VRServiceManager? by lazy {
        try {
            mService.serviceManager?.let { VRServiceManager(it) }
        } catch (e: RemoteException) {
            Logger.e("[VRClient] server is dead")
            null
        }
    }

    /**
     * Fetched straight from the service, with the same null-on-failure rule and the same
     * cache-once behaviour as serviceManager.
     */
    val cameraManager: VRCameraManager? by lazy {
        try {
            mService.cameraManager?.let { VRCameraManager(it) }
        } catch (e: RemoteException) {
            Logger.e("[VRClient] server is dead")
            null
        }
    }

    val hmdManager: VRHmdManager? by lazy {
        serviceManager?.let { VRHmdManager(it) }
    }

    val profileManager: VRDevProfileManager? by lazy {
        serviceManager?.let { VRDevProfileManager(it) }
    }

    val handManager: VRHandManager? by lazy {
        serviceManager?.let { VRHandManager(it) }
    }

    /**
     * Runs at construction; a failure is only logged, so a client can exist whose server has
     * already died.
     */
    init {
        try {
            binder.linkToDeath(mDeathRecipient, 0)
        } catch (e: RemoteException) {
            Logger.e("[VRClient] server is dead during init", e)
        }
    }

    override fun close() {
        // Reading cameraManager here creates it through a remote call if it was never accessed
        // before.
        cameraManager?.close()
        binder.unlinkToDeath(mDeathRecipient, 0)
        // Null for clients made by createAsync, so their connection stays with whoever supplied
        // the service.
        mBinding?.close()
    }

    companion object {
        @JvmStatic
        fun bindAsync(context: Context): CompletableFuture<VRClient?> {
            val applicationContext = context.applicationContext
            val intent = Intent().setClassName("com.htc.vr.core.server", "com.htc.vr.core.server.VRClientService")
            val binding = AsyncServiceBinding.bindAsync(applicationContext, intent)
            // If the binder or the converted interface is null, the binding is closed before
            // completing with null, so no bound connection is left behind.
            return binding.future.thenApply {
                val service = it?.let { ReflectionHelper.asInterface(it, IVRClient::class.java) as IVRClient }
                @Suppress("SENSELESS_COMPARISON")
                if (service != null) {
                    VRClient(service, binding)
                } else {
                    binding.close()
                    null
                }
            }
        }

        @JvmStatic
        fun createAsync(future: CompletableFuture<IVRClient>): CompletableFuture<VRClient?> {
            // A null service completes the returned future with null instead of building a client.
            return future.thenApply {
                @Suppress("SENSELESS_COMPARISON")
                if (it != null) {
                    VRClient(it, null)
                } else {
                    null
                }
            }
        }
    }
}
