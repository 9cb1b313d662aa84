package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.overlay.VRTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * The input ids of VRTypes as an enum the overlay service receives. Parceled as its ordinal, like
 * VRActivityStatus.
 */
public enum VRInputId implements Parcelable {

    System(VRTypes.WVR_InputId_System),
    Menu(VRTypes.WVR_InputId_Menu),
    Grip(VRTypes.WVR_InputId_Grip),
    DPad_Left(VRTypes.WVR_InputId_DPad_Left),
    DPad_Up(VRTypes.WVR_InputId_DPad_Up),
    DPad_Right(VRTypes.WVR_InputId_DPad_Right),
    DPad_Down(VRTypes.WVR_InputId_DPad_Down),
    Volume_Up(VRTypes.WVR_InputId_Volume_Up),
    Volume_Down(VRTypes.WVR_InputId_Volume_Down),
    Bumper(VRTypes.WVR_InputId_Bumper),
    Back(VRTypes.WVR_InputId_Back),
    Enter(VRTypes.WVR_InputId_Enter),
    Touchpad(VRTypes.WVR_InputId_Touchpad),
    Trigger(VRTypes.WVR_InputId_Trigger),
    Thumbstick(VRTypes.WVR_InputId_Thumbstick);

    private final int value;
    private static Map<Integer, VRInputId> map = new HashMap<>();

    VRInputId(int value) {
        this.value = value;
    }

    static {
        for (VRInputId id : VRInputId.values()) {
            map.put(id.value, id);
        }
    }

    public static boolean contains(int value) {
        return map.containsKey(value);
    }

    /**
     * Returns null for a value that is no input id.
     */
    public static VRInputId intToEnum(int value) {
        return map.get(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }

    public static final Creator<VRInputId> CREATOR = new Creator<VRInputId>() {
        @Override
        public VRInputId createFromParcel(Parcel parcel) {
            return VRInputId.values()[parcel.readInt()];
        }

        @Override
        public VRInputId[] newArray(int size) {
            return new VRInputId[size];
        }
    };
}
