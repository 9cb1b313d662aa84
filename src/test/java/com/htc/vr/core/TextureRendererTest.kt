/*
 * Checks TextureRenderer's lifecycle on the external OES texture target. render works only between
 * initialize and terminate, a second initialize throws, and terminate allows a fresh initialize.
 */
package com.htc.vr.core

import android.opengl.GLES11Ext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J34 on Robolectric's GL, which compiles and links every program and records no error. */
@RunWith(RobolectricTestRunner::class)
class TextureRendererTest {
    @Test
    fun rendersOnlyBetweenInitializeAndTerminateAndInitializesAgainAfterIt() {
        val renderer = TextureRenderer(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        assertThrows(IllegalStateException::class.java) { renderer.render(1) }
        renderer.initialize()
        renderer.render(1)
        assertThrows(IllegalStateException::class.java) { renderer.initialize() }

        renderer.terminate()
        // terminate resets initialized, so the next initialize is accepted instead of throwing.
        assertFalse(renderer.initialized)
        assertThrows(IllegalStateException::class.java) { renderer.render(1) }
        renderer.initialize()
        renderer.render(1)
    }
}
