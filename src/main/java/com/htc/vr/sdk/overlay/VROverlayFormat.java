package com.htc.vr.sdk.overlay;

/**
 * The pixel format of an overlay; VROverlayParams only carries it.
 */
public class VROverlayFormat {
}
