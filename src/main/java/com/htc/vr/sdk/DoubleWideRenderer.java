/*
 * Takes a VRCompositor but stores nothing, so constructing one changes nothing on this side.
 */
package com.htc.vr.sdk;

import com.htc.vr.core.VRCompositor;

/**
 * The double-wide (both eyes side by side) renderer made for a compositor. The drawing is the
 * runtime's (native, a host not rebuilt here), so it holds nothing.
 */
public class DoubleWideRenderer {
    public DoubleWideRenderer(VRCompositor compositor) {
    }
}
