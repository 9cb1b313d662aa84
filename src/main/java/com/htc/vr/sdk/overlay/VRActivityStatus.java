/*
 * Lists four activity lifecycle states, each with an integer code. A state can be looked up by its
 * code through a map filled once at class load. A state can also travel through an Android Parcel.
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum VRActivityStatus implements Parcelable {

    ON_RESUME(0),
    ON_PAUSE(1),
    ON_DESTROYED(2),
    ON_UNKNOWN(3);

    private final int status;
    private static Map<Integer, VRActivityStatus> map = new HashMap<>();

    VRActivityStatus(int status) {
        this.status = status;
    }

    public int getValue() {
        return status;
    }

    static {
        for (VRActivityStatus activityStatus : VRActivityStatus.values()) {
            map.put(activityStatus.status, activityStatus);
        }
    }

    /**
     * Returns null for any code that no constant uses, for example 7, because HashMap.get finds no
     * entry.
     */
    public static VRActivityStatus intToEnumType(int value) {
        return map.get(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the ordinal, not the status code, and createFromParcel indexes values() with it.
        // The two match only while each status equals its position. Reordering the constants
        // changes what a parcel decodes to, and an int outside 0 to 3 makes createFromParcel throw
        // ArrayIndexOutOfBoundsException.
        parcel.writeInt(ordinal());
    }

    public static final Creator<VRActivityStatus> CREATOR = new Creator<VRActivityStatus>() {
        @Override
        public VRActivityStatus createFromParcel(Parcel parcel) {
            return VRActivityStatus.values()[parcel.readInt()];
        }

        @Override
        public VRActivityStatus[] newArray(int size) {
            return new VRActivityStatus[size];
        }

    };

}
