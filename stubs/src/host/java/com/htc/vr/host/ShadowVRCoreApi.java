// Stand-in for the VR runtime's native VRCoreApi.getDevices (Robolectric shadow): answers with the devices the runtime has attached, as the host (test) sets them.
package com.htc.vr.host;

import com.htc.vr.core.DeviceInformation;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.htc.vr.core.VRCoreApi.class)
public class ShadowVRCoreApi {
    private static DeviceInformation[] sDevices = new DeviceInformation[0];

    /**
     * The devices attached from now on, each with its current type (hand role).
     */
    public static void setDevices(DeviceInformation... devices) {
        sDevices = devices.clone();
    }

    /**
     * New objects on each call, as the runtime builds them for every query.
     */
    @Implementation
    protected DeviceInformation[] getDevices() {
        DeviceInformation[] devices = new DeviceInformation[sDevices.length];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = new DeviceInformation(sDevices[i]);
        }
        return devices;
    }
}
