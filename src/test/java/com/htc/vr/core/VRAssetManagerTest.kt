package com.htc.vr.core

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VRAssetManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun listsAndOpensRemoteAssets() {
        val dir = folder.newFolder("models")
        File(dir, "controller.zip").writeText("model bytes")
        val service = object : IVRAssetManager.Stub() {
            override fun list(path: String): Array<String> = File(folder.root, path).list()!!.sortedArray()
            override fun open(fileName: String): AssetFileDescriptor? = File(folder.root, fileName).takeIf { it.exists() }?.let {
                AssetFileDescriptor(ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY), 0, it.length())
            }
        }
        val assets = VRAssetManager(IVRAssetManager.Stub.asInterface(remote(service)))

        assertArrayEquals(arrayOf("controller.zip"), assets.list("models"))
        assertEquals("model bytes", assets.open("models/controller.zip")!!.bufferedReader().readText())
        assertNull(assets.open("models/missing.zip"))
    }
}
