// Stand-in for the permission app com.htc.packageinstallerforvr's UsbPermissionService (IUsbPermission): holds a device request until its user answers, grants access if allowed and reports whether the app has it.
package com.htc.packageinstallerforvr.permission

import android.app.Service
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder

class UsbPermissionService : Service() {
    class Request(val device: UsbDevice, val callback: IUsbPermissionCallback)

    /** The request the app's dialog is showing, if any. */
    @Volatile var pending: Request? = null

    private val binder = object : IUsbPermission.Stub() {
        override fun requestUsbPermission(device: UsbDevice, callback: IUsbPermissionCallback) {
            pending = Request(device, callback)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** The user's answer; an allowed device is granted to the app through the USB manager. */
    fun answer(allow: Boolean) {
        val request = pending ?: return
        pending = null
        val usb = getSystemService(UsbManager::class.java)!!
        if (allow) usb.grantPermission(request.device)
        request.callback.updatePermissionResult(request.device, usb.hasPermission(request.device))
    }
}
