package vive.wave.vr.oem.lib;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;

interface IVRCustomizedOEMService_api1 {
    void registerClient(IVRCustomizedOEMClient_api1 client);
    void registerClientLocked(IVRCustomizedOEMClient_api1 client);
    void registerClientDataLocked(IVRCustomizedOEMClient_api1 client, in Bundle data);
    void unregisterClient();
    void unregisterClientLocked(IVRCustomizedOEMClient_api1 client);
    void setScreenshotBitmap(in Bitmap bitmap);
}
