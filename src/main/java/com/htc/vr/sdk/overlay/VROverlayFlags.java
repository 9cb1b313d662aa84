package com.htc.vr.sdk.overlay;

/**
 * The flag bits of an overlay.
 */
public class VROverlayFlags {
    private int mFlags;

    public VROverlayFlags(int flags) {
        mFlags = flags;
    }
}
