// Stand-in for the OEM app's customized service (IVRCustomizedOEMService_api1) that the VR server hands out: keeps the client registered with it, through which it calls the client back, and the screenshots the client sends.
package vive.wave.vr.oem

import android.graphics.Bitmap
import android.os.Bundle
import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1

class VRCustomizedOEMStandIn : IVRCustomizedOEMService_api1.Stub() {
    /** The registered client; null when none is. */
    @Volatile
    var client: IVRCustomizedOEMClient_api1? = null
        private set

    /** The call the client registered with, and the data it gave. */
    var registration: String? = null
        private set
    var data: Bundle? = null
        private set

    val screenshots = mutableListOf<Bitmap?>()

    private fun register(call: String, client: IVRCustomizedOEMClient_api1, data: Bundle?) {
        this.client = client
        registration = call
        this.data = data
    }

    override fun registerClient(client: IVRCustomizedOEMClient_api1) = register("registerClient", client, null)

    override fun registerClientLocked(client: IVRCustomizedOEMClient_api1) =
        register("registerClientLocked", client, null)

    override fun registerClientDataLocked(client: IVRCustomizedOEMClient_api1, data: Bundle) =
        register("registerClientDataLocked", client, data)

    override fun unregisterClient() {
        client = null
    }

    override fun unregisterClientLocked(client: IVRCustomizedOEMClient_api1) {
        if (this.client?.asBinder() == client.asBinder()) {
            this.client = null
        }
    }

    @Synchronized
    override fun setScreenshotBitmap(bitmap: Bitmap?) {
        screenshots += bitmap
    }
}
