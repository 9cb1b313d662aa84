// Stand-in for the VR server app's VRBootstrapService (com.htc.vr.core.server): serves the client module it holds to older clients.
package com.htc.vr.core.server

import android.app.Service
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClientUpdateService
import java.io.File

class VRBootstrapService : Service() {
    /** The client module this server holds and its version code; none when null. */
    @Volatile
    var clientApk: File? = null
    @Volatile
    var clientVersionCode = 0

    private val update = object : IVRClientUpdateService.Stub() {
        override fun checkUpdate(hostVersionCode: Int, hostVersionName: String?, clientVersionCode: Int,
                                 clientVersionName: String?) =
            clientApk != null && this@VRBootstrapService.clientVersionCode > clientVersionCode

        override fun openUpdateApk() = AssetFileDescriptor(
            ParcelFileDescriptor.open(clientApk, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    private val bootstrap = object : IVRBootstrapService.Stub() {
        override fun getClientUpdateService() = update
    }

    override fun onBind(intent: Intent): IBinder = bootstrap
}
