package com.htc.vr.client

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import com.htc.vr.core.server.VRBootstrapService
import com.htc.vr.core.server.serve
import com.htc.vr.host.ShadowProcess
import com.htc.vr.sdk.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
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

    private val apk = File("target/aapt/resources.ap_")

    /** A module directory holding the aapt-built app package as client-module.apk. */
    private fun moduleDir(): File = folder.newFolder("module").also {
        apk.copyTo(File(it, "client-module.apk"))
    }

    /**
     * The host app's part: the VR server holds a newer client module; the host hands the module its
     * Config and drives an activity through its delegate.
     */
    @Test
    fun hostDrivesActivityThroughModule() {
        val server = serve(VRBootstrapService::class.java)
        server.clientApk = apk
        server.clientVersionCode = 3002001
        val dir = moduleDir()

        val module = MainClientModule(MainClientModule.Config(app, 7, "host-7", dir))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        await { File(dir, "update/client-module.apk").takeIf { it.length() == apk.length() } }

        val delegate = module.createActivityDelegate(activity)
        ShadowLog.clear()

        delegate.onCreate(null)
        delegate.onStart()
        delegate.onResume()
        assertFalse(activity.isFinishing)
        delegate.onBackPressed()
        assertTrue(activity.isFinishing)
        delegate.onPause()
        delegate.onStop()
        // VR's destroy ends the process, as on a device.
        assertThrows(ShadowProcess.Killed::class.java) { delegate.onDestroy() }
        assertEquals(listOf("onCreate() start", "onStart() start", "onResume() start", "onPause() start",
                "onStop() start", "onDestroy()"),
                ShadowLog.getLogsForTag("VRCORE_VR").map { it.msg.substringBefore(" (") }
                        .filter { it.startsWith("on") && !it.endsWith("end") })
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
