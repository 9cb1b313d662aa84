package com.htc.vr.core;

/**
 * Queries of the VR runtime.
 */
public class VRCoreApi {
    /**
     * The devices the runtime has attached now.
     */
    public native DeviceInformation[] getDevices();
}
