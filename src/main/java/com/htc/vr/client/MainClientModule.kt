package com.htc.vr.client

import android.content.Context
import java.io.File

/**
 * The client module's start, called by the host app.
 */
class MainClientModule {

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
