/*
 * Pairs a USB device with a boolean result; both fields stay public and mutable.
 */
package com.htc.vr.permission.client;

import android.hardware.usb.UsbDevice;

public class UsbGrantedResult {
    public UsbDevice device;
    public boolean result;

    public UsbGrantedResult(UsbDevice device, boolean result) {
        this.device = device;
        this.result = result;
    }
}
