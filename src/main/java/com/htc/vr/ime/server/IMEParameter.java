/*
 * Carries a keyboard request across processes as a Parcel of three ints followed by one string, in
 * field order.
 */
package com.htc.vr.ime.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the Unity script asks the keyboard for: the request id the submitted text comes back with,
 * the keyboard type and mode, and the text already in the field.
 */
public class IMEParameter implements Parcelable {
    public int id;
    public int type;
    public int mode;
    public String exist;

    public IMEParameter(int id, int type, int mode, String exist) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(mode);
        dest.writeString(exist);
    }

    public static final Parcelable.Creator<IMEParameter> CREATOR = new Parcelable.Creator<IMEParameter>() {
        @Override
        public IMEParameter createFromParcel(Parcel in) {
            // A Parcel holds no names, only order, so the reads follow writeToParcel field for
            // field: id, type, mode, then exist. Java evaluates these arguments left to right.
            return new IMEParameter(in.readInt(), in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public IMEParameter[] newArray(int size) {
            return new IMEParameter[size];
        }
    };
}
