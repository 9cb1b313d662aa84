package com.htc.packageinstallerforvr.permission;

import com.htc.packageinstallerforvr.permission.IUsbPermissionCallback;

/** Asks the permission app for access to a USB device; it answers through the callback. */
interface IUsbPermission {
    void requestUsbPermission(in UsbDevice device, IUsbPermissionCallback callback);
}
