/*
 * Passes one IME service's package and class name through a Parcel, for instance across a binder
 * call.
 */
package com.htc.vr.ime.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One IME service the manager holds, named by its package and service class.
 */
public class IMEServiceItem implements Parcelable {
    public String packageName;
    public String serviceName;

    public IMEServiceItem(String packageName, String serviceName) {
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(serviceName);
    }

    public static final Parcelable.Creator<IMEServiceItem> CREATOR = new Parcelable.Creator<IMEServiceItem>() {
        @Override
        public IMEServiceItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote, package then service. Java evaluates the two
            // arguments left to right, so changing the write order alone would swap the names.
            return new IMEServiceItem(in.readString(), in.readString());
        }

        @Override
        public IMEServiceItem[] newArray(int size) {
            return new IMEServiceItem[size];
        }
    };
}
