package com.htc.vr.client

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClientModuleTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The host application. Robolectric answers getResourcesForApplication of the own package with
     * the application's Resources, so the host keeps its own to tell the two apart.
     */
    private val host = object : ContextWrapper(app) {
        private val res = Resources(AssetManager(), null, null)
        override fun getResources() = res
        override fun getAssets() = res.assets
    }

    /** A module directory holding the aapt-built app package as client-module.apk. */
    private fun moduleDir(): File = folder.newFolder("module").also {
        File("target/aapt/resources.ap_").copyTo(File(it, "client-module.apk"))
    }

    @Test
    fun proxyAnswersFromModuleAndHost() {
        val dir = moduleDir()
        val hostSourceDir = host.applicationInfo.sourceDir
        val module = ModuleApplication(host, dir)
        val proxy = ProxyFactory(folder.newFolder("dx")).create<Context>(module, host)

        assertEquals(File(dir, "client-module.apk").absolutePath, proxy.applicationInfo.sourceDir)
        assertEquals(File(dir, "client-module.apk").absolutePath, proxy.applicationInfo.publicSourceDir)
        assertEquals(hostSourceDir, host.applicationInfo.sourceDir)
        assertSame(module.resources, proxy.resources)
        assertSame(module.assets, proxy.assets)
        assertNotEquals(host.resources, proxy.resources)
        assertNotEquals(host.assets, proxy.assets)
        assertEquals(host.packageName, proxy.packageName)
        assertSame(host.contentResolver, proxy.contentResolver)
        assertSame(host.mainLooper, proxy.mainLooper)
    }
}
