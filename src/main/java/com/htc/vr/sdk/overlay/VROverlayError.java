package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of an overlay call: 0 is success, the other values are the error codes the native
 * overlay layer returns. Parceled as its ordinal, like VRActivityStatus.
 */
public enum VROverlayError implements Parcelable {

    None(0),
    InvalidParameter(1),
    OverlayUnavailable(2),
    RequestFailed(3),
    InvalidView(4),
    OnLowMemory(5);

    private final int value;
    private static Map<Integer, VROverlayError> map = new HashMap<>();

    VROverlayError(int value) {
        this.value = value;
    }

    static {
        for (VROverlayError error : VROverlayError.values()) {
            map.put(error.value, error);
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value that is no error code.
     */
    public static VROverlayError intToEnumType(int value) {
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

    public static final Creator<VROverlayError> CREATOR = new Creator<VROverlayError>() {
        @Override
        public VROverlayError createFromParcel(Parcel parcel) {
            return VROverlayError.values()[parcel.readInt()];
        }

        @Override
        public VROverlayError[] newArray(int size) {
            return new VROverlayError[size];
        }
    };
}
