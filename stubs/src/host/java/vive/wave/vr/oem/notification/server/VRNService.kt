// Stand-in for the VR notification service (action com.htc.vr.singleton.notification.service): IVRNServiceAgent hands out IVRNServiceApi1, which keeps white-named packages and posted notifications.
package vive.wave.vr.oem.notification.server

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class VRNService : Service() {
    val whiteNames: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val posted = CopyOnWriteArrayList<NotificationItem>()

    private val api1 = object : IVRNServiceApi1.Stub() {
        override fun setWhiteName(packageName: String, enable: Boolean) {
            if (enable) whiteNames.add(packageName) else whiteNames.remove(packageName)
        }

        override fun postNotification(item: NotificationItem) {
            posted.add(item)
        }
    }

    private val agent = object : IVRNServiceAgent.Stub() {
        override fun getApi(name: String, version: Int): IBinder? = if (version == 1) api1 else null
    }

    override fun onBind(intent: Intent): IBinder = agent

    companion object {
        /** The host's part under Robolectric: the action resolves to this service and bindService reaches it. */
        fun serve() = com.htc.vr.core.server.serve(VRNService::class.java, "vive.wave.vr.oem",
            "com.htc.vr.singleton.notification.service")
    }
}
