package com.htc.vr.sdk;

import com.htc.vr.core.VRCompositor;

/**
 * Renders both eyes side by side into one double-wide frame for the compositor it is made for.
 */
public class DoubleWideRenderer {
    private final VRCompositor mCompositor;

    public DoubleWideRenderer(VRCompositor compositor) {
        mCompositor = compositor;
    }
}
