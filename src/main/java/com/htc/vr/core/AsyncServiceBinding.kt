/*
 * Binds an Android service asynchronously and reports the outcome through two futures. future
 * completes with the service binder on connection, or with null when binding fails or the binding
 * is unbound. futureDisconnected completes when the connected service is lost. Instances come only
 * from bindAsync and are released through close or unbind, which unbind the same connection
 * object.
 */
package com.htc.vr.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CompletableFuture

class AsyncServiceBinding private constructor(
    private val appContext: Context
) : AutoCloseable {

    /**
     * Only the first completion counts, so a null from unbind after connection does not replace a
     * binder already delivered.
     */
    val future = CompletableFuture<IBinder?>()
    val futureDisconnected = CompletableFuture<Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Logger.i("[AsyncServiceBinding] onServiceConnected: name=$name, binder=$service, binding=${this@AsyncServiceBinding}")
            future.complete(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Logger.i("[AsyncServiceBinding] onServiceDisconnected: name=$name, binding=${this@AsyncServiceBinding}")
            futureDisconnected.complete(Unit)
        }

    }

    override fun close() {
        unbind(appContext, this)
    }

    companion object {

        fun bindAsync(context: Context, intent: Intent): AsyncServiceBinding {
            val appContext = context.applicationContext
            val binding = AsyncServiceBinding(appContext)

            Logger.i("[AsyncServiceBinding] bindAsync: intent=$intent, binding=$binding")

            // On false no connection callback follows, so waiters get null instead of blocking.
            if (!appContext.bindService(intent, binding.connection, Context.BIND_AUTO_CREATE)) {
                Logger.i("[AsyncServiceBinding] failed to bind service: $intent")
                binding.future.complete(null)
            }

            return binding

        }

        fun unbind(context: Context, binding: AsyncServiceBinding) {
            Logger.i("[AsyncServiceBinding] unbind: binding=$binding")
            binding.future.complete(null)
            val appContext = context.applicationContext
            appContext.unbindService(binding.connection)
        }

    }

}
