/*
 * Tests that the OEM config service's values reach the VR runtime. Each test builds a VRHost,
 * fills its config service, and starts VR. It then reads back what the runtime received from three
 * places: the ShadowVRPlatform.config map, the platform's config connector, and static state on
 * VRBaseServiceConnector and VRPlatform. The tests also check the order in which sources win: a
 * config bundle over service values, service values over the service's own wall images, and an
 * empty value falls back to the earlier one.
 */
package com.htc.vr.sdk

import android.os.Bundle
import com.htc.vr.host.ShadowVRPlatform
import com.htc.vr.sdk.overlay.VRPassThroughParameter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VRConfigPushTest {
    /**
     * The map the platform shadow records pushed settings into, keyed by names such as "beam",
     * "performance", "passThrough", "singleBeam" and "virtualWall".
     */
    private val received = ShadowVRPlatform.config

    /**
     * Read afresh on each call, so an assertion sees the latest beam pushed rather than one
     * captured before a later push.
     */
    private fun beam() = received["beam"] as VRConfigServiceConnector.ControllerBeamAttribute

    /**
     * Only start_width varies; "#FF800080" is read as RRGGBBAA, so the test expects red 1 and
     * alpha 0x80/255 = 128/255. Empty pointer and arm objects still count as a complete
     * controller_property.
     */
    private fun controller(width: Double) =
        """{"beam":{"start_width":$width,"end_width":0.2,"length":3,"start_color":"#FF800080","end_color":"#00000000"},""" +
            """"pointer":{},"arm":{}}"""

    /**
     * gaze is the only variable field, so tests can tell which overlay_property reached the
     * runtime. The block colour "#336699" gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6.
     */
    private fun overlay(gaze: Int) =
        """{"gaze":{"enable":$gaze},"loading":{"enable":0},"block_bg":{"enable":1,"color":"#336699"}}"""

    @Test
    fun configServiceValuesArePushedIntoTheRuntime() {
        val host = VRHost()
        // Every key the runtime reads in one map. Loading frames are base64 PNGs of distinct
        // sizes, so their order can be checked by size.
        host.config.values += mapOf(
            "controller_property" to controller(0.1),
            "overlay_property" to overlay(1),
            "Loading" to """{"Loading":["${png64(4, 3)}","${png64(2, 2)}"]}""",
            "performance_property" to """{"policy":2,"render_cpu_affinity_mask":"","warp_cpu_affinity_mask":"0c"}""",
            "passthrough_overlay_property" to
                """{"enable":true,"enable_fadein_effect":false,"fadein":{"beginPosition":10,"endAlpha":0.5}}""",
            "controller_singleBeam" to """{"enable":false}""",
            "fadeout_duration" to "300",
            "fadeout_duration_OEM" to "500")
        // Wall images and scales set on the service itself, not in values; with no wall keys in
        // values, these are what gets pushed.
        host.config.wallTileImage = bitmap(8, 8)
        host.config.wallCameraImage = bitmap(4, 4)
        host.config.wallScaledTile = 1.5f
        host.config.wallScaledCamera = 2f
        host.config.wallExtendHeight = 0.25f

        // clientReady() is needed here because the overlay attribute and the loading frames are
        // only checked after the client-ready step.
        host.start().clientReady()

        assertEquals(0.1f, beam().mStartWidth)
        // With "#FF800080", FF gives red 255/255 = 1, and the trailing 80 gives alpha 128/255.
        assertEquals(listOf(1f, 128 / 255f), listOf(beam().mStartColorR, beam().mStartColorA))
        val attribute = host.platform.mConfigServiceConnector.overlayAttribute
        assertEquals(listOf(1, 0, 1), listOf(attribute.mEnableGaze, attribute.mEnableLoading, attribute.mEnableBlockBG))
        assertEquals(listOf(0.2f, 0.4f, 0.6f), listOf(attribute.mBlockBGColorR, attribute.mBlockBGColorG, attribute.mBlockBGColorB))
        assertEquals(listOf("4x3", "2x2"), VRBaseServiceConnector.mLoadingAnimation.map { "${it.width}x${it.height}" })
        val performance = received["performance"] as VRConfigServiceConnector.PerformanceConfigAttribute
        // An empty mask keeps the default; a missing adaptive-quality flag disables it.
        assertEquals(listOf<Any>(2, "f0", "0c", true), performance.run {
            listOf(policy, render_cpu_affinity_mask, warp_cpu_affinity_mask, disable_adaptive_quality) })
        // Only beginPosition and endAlpha are given, so endPosition is 40 and beginAlpha 0, the
        // values left unset; enable_fadein_effect false gives mFadeInEnable false.
        val passThrough = received["passThrough"] as VRPassThroughParameter
        assertEquals(listOf<Any>(true, false, 10, 40, 0f, 0.5f), passThrough.run {
            listOf(mEnable, mFadeInEnable, mBeginPosition, mEndPosition, mBeginAlpha, mEndAlpha) })
        assertEquals(false, received["singleBeam"])
        // "fadeout_duration" feeds the start-activity fade and "fadeout_duration_OEM" the
        // close-activity fade.
        assertEquals(300, VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY))
        assertEquals(500, VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY))
        // No wall in the config values: the service's own images and scales.
        assertEquals("8x8 4x4 1.5 2.0 0.25", received["virtualWall"])
    }

    @Test
    fun sevenCharacterColorsAreOpaqueAndTheRestOfTheConfigStillApplies() {
        // Six-digit colours carry no alpha byte, so both beam ends come out fully opaque.
        val host = VRHost()
        host.config.values += mapOf(
            "controller_property" to """{"beam":{"start_width":0.1,"end_width":0.2,"length":3,"start_color":"#FF8000",""" +
                """"end_color":"#000000"},"pointer":{"diameter":0.01,"distance":1,"color":"#336699"},"arm":{}}""",
            "overlay_property" to overlay(1))

        host.start()

        // "#FF8000" gives red 1 and alpha 1, and "#000000" gives end alpha 1, though its RGB is
        // all zero.
        assertEquals(listOf(1f, 1f, 1f), listOf(beam().mStartColorR, beam().mStartColorA, beam().mEndColorA))
        // The pointer and the overlay attributes come from the config values, not the OEM service's fallback.
        assertEquals(1, host.platform.mConfigServiceConnector.overlayAttribute?.mEnableGaze)
    }

    @Test
    fun configBundleWinsOverTheServiceAndAnEmptyValueFallsBack() {
        val host = VRHost()
        // The wall keys here are base64 PNGs and numeric strings; they must replace the service's
        // 8x8 tile whole, not be merged with it.
        host.config.values += mapOf(
            "controller_property" to controller(0.1),
            "overlay_property" to overlay(1),
            "virtualWallTileImage" to png64(3, 3),
            "virtualWallCameraImage" to png64(1, 1),
            "scaledTile" to "1", "scaledCamera" to "2", "extendHeight" to "3")
        host.config.wallTileImage = bitmap(8, 8)
        host.start()

        // A bundle pushed later: its overlay_property (gaze 0) overrides the service's gaze 1,
        // while its empty controller_property falls back to the service's 0.1 width.
        host.vr.onConfigChanged(Bundle().apply {
            putString("overlay_property", overlay(0))
            putString("controller_property", "")
        })
        // Pause, resume, then client-ready makes the runtime push its config again, so the
        // assertions see what a re-push takes from the bundle and the service.
        host.vr.onPause()
        host.vr.onResume()
        host.clientReady()

        assertEquals(0, host.platform.mConfigServiceConnector.overlayAttribute.mEnableGaze)
        assertEquals(0.1f, beam().mStartWidth)
        // The config's wall, not mixed with the service's images.
        assertEquals("3x3 1x1 1.0 2.0 3.0", received["virtualWall"])
    }
}
