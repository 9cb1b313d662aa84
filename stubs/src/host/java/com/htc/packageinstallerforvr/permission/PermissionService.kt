// Stand-in for the permission app com.htc.packageinstallerforvr's PermissionService (IPermission): holds a request until its user answers, grants what the user allows and reports each permission's state.
package com.htc.packageinstallerforvr.permission

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Process
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PermissionService : Service() {
    class Request(val packageName: String, val permissions: Array<String>, val callback: IPermissionCallback)

    /** The request the app's dialog is showing, if any. */
    @Volatile var pending: Request? = null

    private val binder = object : IPermission.Stub() {
        override fun requestPermissionsWithPackage(packageName: String, permissions: Array<String>,
                                                   callback: IPermissionCallback) {
            pending = Request(packageName, permissions, callback)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** The user's answer: [allowed] are granted to the requesting app (the one app of this process). */
    fun answer(vararg allowed: String) {
        val request = pending ?: return
        pending = null
        // Only this process's own app can be granted to here; another package is denied.
        val own = request.packageName == application.packageName
        if (own) shadowOf(application).grantPermissions(*allowed)
        val results = request.permissions.map {
            if (own) checkPermission(it, Process.myPid(), Process.myUid()) else PackageManager.PERMISSION_DENIED
        }
        request.callback.updatePermissionResult(request.permissions, results.toIntArray())
    }

    companion object {
        const val PACKAGE = "com.htc.packageinstallerforvr"

        /**
         * The host's part under Robolectric: installs the app for the package manager and lets
         * bindService reach its two services by their actions (their class names), in its package.
         */
        fun install(app: Application): Pair<PermissionService, UsbPermissionService> {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            })
            return serve(app, PermissionService::class.java) to serve(app, UsbPermissionService::class.java)
        }

        private fun <T : Service> serve(app: Application, cls: Class<T>): T {
            val service = Robolectric.setupService(cls)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(cls.name).setPackage(PACKAGE),
                ComponentName(PACKAGE, cls.name), service.onBind(Intent()))
            return service
        }
    }
}
