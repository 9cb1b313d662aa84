// Stand-in for the VR notification service (action com.htc.vr.singleton.notification.service): IVRNServiceAgent hands out IVRNServiceApi1, which keeps white-named packages and posted notifications.
package vive.wave.vr.oem.notification.server

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
        const val ACTION = "com.htc.vr.singleton.notification.service"
        val COMPONENT = ComponentName("vive.wave.vr.oem", VRNService::class.java.name)

        /** The host's part under Robolectric: the action resolves to this service and bindService reaches it. */
        fun serve(app: Application): VRNService {
            val service = Robolectric.setupService(VRNService::class.java)
            val pm = shadowOf(app.packageManager)
            pm.addServiceIfNotPresent(COMPONENT)
            pm.addIntentFilterForService(COMPONENT, IntentFilter(ACTION))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(ACTION).setComponent(COMPONENT), COMPONENT, service.onBind(Intent()))
            return service
        }
    }
}
