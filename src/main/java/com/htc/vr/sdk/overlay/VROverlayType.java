package com.htc.vr.sdk.overlay;

/**
 * The kind of an overlay; VROverlayParams presets the flags of types 2 and 5.
 */
public class VROverlayType {
    private int mType;

    public VROverlayType() {
        this(0);
    }

    public VROverlayType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
