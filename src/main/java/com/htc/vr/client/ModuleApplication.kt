/*
 * Builds an Application whose ApplicationInfo points at client-module.apk inside moduleDir, and
 * serves Resources and assets loaded from that APK. getApplicationContext is redirected to a proxy
 * context supplied later. The property initializers run at construction in declaration order.
 * attachProxyApplicationContext must be called before anything asks for the application context.
 */
package com.htc.vr.client

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Parcel
import java.io.File

internal class ModuleApplication(
        applicationContext: Context,
        moduleDir: File
): Application() {

    /**
     * Must stay declared above mResources, because cookResources reads mApplicationInfo while the
     * properties are being initialized in order.
     */
    private val mApplicationInfo = cookApplicationInfo(applicationContext, moduleDir)
    private val mResources = cookResources(applicationContext)
    /**
     * Until attachProxyApplicationContext runs, getApplicationContext throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mProxyApplicationContext: Context

    fun attachProxyApplicationContext(proxyApplicationContext: Context) {
        mProxyApplicationContext = proxyApplicationContext
    }

    private fun cookApplicationInfo(applicationContext: Context, moduleDir: File): ApplicationInfo {
        val outerApplicationInfo = applicationContext.applicationInfo
        val innerApplicationInfo = cloneApplicationInfo(outerApplicationInfo)

        val clientModuleApk = File(moduleDir, "client-module.apk")

        innerApplicationInfo.sourceDir = clientModuleApk.absolutePath
        innerApplicationInfo.publicSourceDir = clientModuleApk.absolutePath

        return innerApplicationInfo
    }

    /**
     * A Parcel round trip gives a separate ApplicationInfo, so changing its source dirs leaves the
     * host context's own ApplicationInfo untouched.
     */
    private fun cloneApplicationInfo(applicationInfo: ApplicationInfo): ApplicationInfo {
        val currentParcel = Parcel.obtain()
        applicationInfo.writeToParcel(currentParcel, 0)
        // Rewinds to the start so that createFromParcel reads back what was just written.
        currentParcel.setDataPosition(0)

        val clonedApplicationInfo = ApplicationInfo.CREATOR.createFromParcel(currentParcel)
        currentParcel.recycle()

        return clonedApplicationInfo
    }

    private fun cookResources(applicationContext: Context): Resources {
        return applicationContext.packageManager.getResourcesForApplication(mApplicationInfo)
    }

    override fun getApplicationContext(): Context {
        return mProxyApplicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return mApplicationInfo
    }

    override fun getAssets(): AssetManager {
        return mResources.assets
    }

    /**
     * Returns the loader of this class, not one built from the module APK.
     */
    override fun getClassLoader(): ClassLoader {
        return javaClass.classLoader
    }

    override fun getResources(): Resources {
        return mResources
    }

}
