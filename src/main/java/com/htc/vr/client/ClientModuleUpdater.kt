/*
 * Asks a bootstrap service in another package whether a newer client module exists and, if so,
 * copies the APK it offers into the module directory. updateAsync binds to that service, runs
 * checkUpdate off the calling thread and turns any failure or missing service into false. The
 * binding is released once the result is settled.
 */
package com.htc.vr.client

import android.content.Intent
import android.os.IBinder
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClientUpdateService
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture

class ClientModuleUpdater(private val mConfig: MainClientModule.Config) {

    fun updateAsync(): CompletableFuture<Boolean> {
        val intent = Intent().setClassName("com.htc.vr.core.server",
                "com.htc.vr.core.server.VRBootstrapService")
        val serviceBinding = AsyncServiceBinding.bindAsync(mConfig.applicationContext, intent)
        // Without an executor, thenApplyAsync runs on the common fork-join pool, so the remote
        // calls and the file copy never block the caller.
        val future = serviceBinding.future.thenApplyAsync { binder: IBinder? ->
            val bootstrapService = IVRBootstrapService.Stub.asInterface(binder)
            val updateService = bootstrapService?.clientUpdateService
            if (updateService == null) {
                Logger.i("client update service is not available: $intent")
                return@thenApplyAsync false
            }
            val startTime = System.currentTimeMillis()
            val updated = checkUpdate(updateService)
            val elapsed = System.currentTimeMillis() - startTime
            if (updated) {
                Logger.i("(ClientModuleUpdater) update completed in ${elapsed}ms")
            } else {
                Logger.i("(ClientModuleUpdater) no update available")
            }
            return@thenApplyAsync updated
        }.exceptionally { ex ->
            Logger.w("(ClientModuleUpdater) update failed: $ex")
            // Failures from binding or from the check become false here.
            false
        }.whenComplete { _, _ ->
            AsyncServiceBinding.unbind(mConfig.applicationContext, serviceBinding)
        }
        // This is the future from whenComplete, so it settles only after unbind has run.
        return future
    }

    private fun checkUpdate(service: IVRClientUpdateService): Boolean {
        // The service compares the host and client version pairs; false means there is nothing to
        // fetch and no file is written.
        val updated = service.checkUpdate(mConfig.hostVersionCode, mConfig.hostVersionName,
                BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        if (!updated) {
            return false
        }
        val outputDir = File(mConfig.moduleDir, "update").apply { mkdirs() }
        val outputFile = File(outputDir, "client-module.apk")
        service.openUpdateApk().use { afd ->
            val input = afd.createInputStream()
            // FileOutputStream truncates any APK left by an earlier run.
            FileOutputStream(outputFile).use { output ->
                input.copyTo(output)
            }
        }
        return true
    }
}
