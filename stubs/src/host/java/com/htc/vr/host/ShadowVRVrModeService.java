// Stand-in for the VR runtime's performance-manager natives of VRVrModeService (Robolectric shadow): the runtime keeps the service it is created with, to call it back.
package com.htc.vr.host;

import com.htc.vr.sdk.VRVrModeService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = VRVrModeService.class, isInAndroidSdk = false)
public class ShadowVRVrModeService {
    /** The service the runtime's performance manager calls; null once it is destroyed. */
    public static VRVrModeService service;

    @RealObject
    private VRVrModeService realObject;

    @Implementation
    protected boolean nativeInitVRPerformanceManager() {
        service = realObject;
        return true;
    }

    @Implementation
    protected void nativeDestroyVRPerformanceManager() {
        if (service == realObject) {
            service = null;
        }
    }
}
