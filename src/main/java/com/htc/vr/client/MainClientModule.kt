/*
 * Entry object of the client module inside the host app. Building it wraps the host's application
 * context for the module and starts the module updater with the same Config. Afterwards it hands
 * each host activity a delegate bound to this module.
 */
package com.htc.vr.client

import android.app.Activity
import android.content.Context
import com.htc.vr.client.abi.ActivityDelegate
import java.io.File

/**
 * The client module's start, called by the host app.
 */
class MainClientModule(config: Config) {

    /**
     * Calls the module application declares itself are answered from client-module.apk, all
     * others by the host's application.
     */
    private val mApplication = ModuleApplication(config.applicationContext, config.moduleDir).apply {
        attachProxyApplicationContext(ProxyFactory(config.applicationContext.codeCacheDir)
                .create<Context>(this, config.applicationContext))
    }

    init {
        // Runs after mApplication exists, because Kotlin runs property initializers and init
        // blocks in the order they are declared.
        ClientModuleUpdater(config).updateAsync()
    }

    fun createActivityDelegate(activity: Activity): ActivityDelegate {
        return MainActivityDelegate(this, activity)
    }

    /**
     * What the host app hands the module: its application context and version, and the directory
     * holding client-module.apk (updates go to its "update" subdirectory).
     */
    class Config(
        val applicationContext: Context,
        val hostVersionCode: Int,
        val hostVersionName: String,
        val moduleDir: File
    )
}
