package vive.wave.vr.oem.lib;

interface IVRCustomizedOEMClient_api1 {
    void screenshot(int viewType);
    boolean startScreenRecord(in Surface surface, int viewType);
    boolean stopScreenRecord();
    boolean startStreaming(in Surface surface, int viewType, int fps, int types);
    void setTypes(int types);
    void setFrameRate(int fps);
    boolean stopStreaming();
}
