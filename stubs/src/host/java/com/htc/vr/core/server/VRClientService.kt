// Stand-in for the VR server app's VRClientService (com.htc.vr.core.server): IVRClient, its service manager and the components it hands out.
package com.htc.vr.core.server

import android.app.Service
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.htc.vr.HandGestureState
import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.EventLink
import com.htc.vr.core.IVRAssetManager
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.IVRClient
import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.StateLink
import java.io.File
import java.nio.file.Files
import vive.wave.vr.oem.VRCustomizedOEMStandIn

class VRClientService : Service() {
    val hmd = VRHmdStandIn()
    val handTracker = VRHandTrackerStandIn()
    val handGesture = VRHandGestureStandIn()
    val profile = VRDevProfileStandIn()
    val cameras = VRCameraManagerStandIn()
    val assets = VRAssetManagerStandIn()
    val oem = VRCustomizedOEMStandIn()

    /** Services by interface descriptor, the canonical name the client asks for. */
    private val services: Map<String, IBinder> =
        listOf(hmd, handTracker, handGesture, profile, assets, oem).associateBy { it.interfaceDescriptor!! }

    /** How many times each service is held: acquires less releases. */
    val held = mutableMapOf<String, Int>()

    private val manager = object : IVRServiceManager.Stub() {
        @Synchronized
        override fun acquireService(interfaceName: String): IBinder? = services[interfaceName]?.also {
            held[interfaceName] = (held[interfaceName] ?: 0) + 1
        }

        @Synchronized
        override fun releaseService(service: IBinder) {
            val name = service.interfaceDescriptor!!
            held[name] = held.getValue(name) - 1
        }
    }

    private val client = object : IVRClient.Stub() {
        override fun getServiceManager(): IVRServiceManager = manager
        override fun getCameraManager(): IVRCameraManager = cameras
    }

    override fun onBind(intent: Intent): IBinder = client

    override fun onDestroy() {
        hmd.close()
        handTracker.close()
    }
}

/** Clients that called start and not yet stop. */
class ClientTable {
    val clients = mutableSetOf<IBinder>()

    @Synchronized
    fun start(client: IBinder): Boolean {
        clients.add(client)
        return true
    }

    @Synchronized
    fun <T> ifStarted(client: IBinder, value: T): T? = if (client in clients) value else null

    @Synchronized
    fun stop(client: IBinder) {
        clients.remove(client)
    }
}

/** Hand gesture: the "restrict" and "state" the device reports, and abnormal events. */
class VRHandGestureStandIn : IVRHandGestureManager.Stub() {
    val state = StateLink().apply {
        this["restrict"] = false
        this["state"] = HandGestureState()
    }
    val events = EventLink()
    val table = ClientTable()

    override fun start(client: IBinder, config: Bundle) = table.start(client)
    override fun getEventLink(client: IBinder) = table.ifStarted(client, events)
    override fun getStateLink(client: IBinder) = table.ifStarted(client, state)
    override fun stop(client: IBinder) = table.stop(client)
}

/** The device profile, as the Bundle it is given. */
class VRDevProfileStandIn : IVRDevProfile.Stub() {
    @Volatile
    var profile = Bundle()

    override fun load(): Bundle = profile
}

/** The server's asset files: what is put in root (e.g. controller/<id>.zip) is listed and opened. */
class VRAssetManagerStandIn : IVRAssetManager.Stub() {
    val root: File = Files.createTempDirectory("vr-assets").toFile()

    override fun list(path: String): Array<String> = File(root, path).list()?.sortedArray() ?: arrayOf()

    override fun open(fileName: String): AssetFileDescriptor? = File(root, fileName).takeIf { it.isFile }?.let {
        AssetFileDescriptor(ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY), 0, it.length())
    }
}
