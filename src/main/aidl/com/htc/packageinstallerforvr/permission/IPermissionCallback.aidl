package com.htc.packageinstallerforvr.permission;

/** Results of a permission request, one PackageManager grant value per permission. */
interface IPermissionCallback {
    void updatePermissionResult(in String[] permissions, in int[] results);
    void onRequestPermissionsResult(int requestCode, in String[] permissions, in int[] grantResults);
}
