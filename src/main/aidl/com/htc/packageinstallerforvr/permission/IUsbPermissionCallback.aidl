package com.htc.packageinstallerforvr.permission;

/** Whether access to the device was granted. */
interface IUsbPermissionCallback {
    void updatePermissionResult(in UsbDevice device, boolean result);
}
