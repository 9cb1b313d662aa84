package com.htc.packageinstallerforvr.permission;

import com.htc.packageinstallerforvr.permission.IPermissionCallback;

/** Asks the permission app to request permissions for a package; it answers through the callback. */
interface IPermission {
    void requestPermissionsWithPackage(String packageName, in String[] permissions, IPermissionCallback callback);
}
