/*
 * Holds an overlay's type, flags and format. The public type-only constructor picks starting flags
 * from the numeric type, and package-private members let same-package code set all three fields or
 * replace the flags.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayParams {

    private VROverlayType type ;
    private VROverlayFlags mFlags;
    private VROverlayFormat format;

    /**
     * Leaves mFlags and format null, so callers of the getters must handle null.
     */
    public VROverlayParams() {
        type = new VROverlayType()  ;
    }

    public VROverlayParams(VROverlayType type) {
        this.type = type ;
        // Only types 5 and 2 get starting flags. Any other type leaves mFlags null, and this
        // constructor never sets format.
        if(this.type.getType() == 5){
            mFlags = new VROverlayFlags(0x113000) ;
        }else if(this.type.getType() == 2){
            mFlags = new VROverlayFlags(1) ;
        }
    }



    VROverlayParams(VROverlayType type, VROverlayFlags mFlags ) {
        this.type = type;
        this.mFlags = mFlags ;
    }

    VROverlayParams(VROverlayType type, VROverlayFlags mFlags , VROverlayFormat format) {
        this.type = type;
        this.mFlags = mFlags ;
        this.format = format;
    }

    public VROverlayType getVROverlayType(){
        return type ;
    }

    VROverlayFlags getVROverlayFlags (){
        return mFlags ;
    }

    void setVROverlayFlags(int flags) {
        this.mFlags = new VROverlayFlags(flags) ;
    }

    VROverlayFormat getVROverlayFormat(){
        return format ;
    }


}
