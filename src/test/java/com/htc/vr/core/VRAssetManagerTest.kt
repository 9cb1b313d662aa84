package com.htc.vr.core

import com.htc.vr.core.server.VRAssetManagerStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VRAssetManagerTest {
    @Test
    fun listsAndOpensRemoteAssets() {
        val service = VRAssetManagerStandIn()
        File(service.root, "models").mkdir()
        File(service.root, "models/controller.zip").writeText("model bytes")
        val assets = VRAssetManager(IVRAssetManager.Stub.asInterface(remote(service)))

        assertArrayEquals(arrayOf("controller.zip"), assets.list("models"))
        assertEquals("model bytes", assets.open("models/controller.zip")!!.bufferedReader().readText())
        assertNull(assets.open("models/missing.zip"))
    }
}
