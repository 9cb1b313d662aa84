package vive.wave.vr.oem.lib;

interface IVRConfigService {
    String getConfigValue(String key);
    void setConfigValue(String key, String value);
    Bitmap getVirtualWallTileImage();
    Bitmap getVirtualWallCameraImage();
    float getVirtualWallScaledTile();
    float getVirtualWallScaledCamera();
    float getVirtualWallExtendHeight();
}
