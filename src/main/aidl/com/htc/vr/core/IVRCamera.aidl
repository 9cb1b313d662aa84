package com.htc.vr.core;

interface IVRCamera {
    Bundle getVRCameraInfo2(IBinder token);
    void registerImageUpdateSurface(IBinder token, in Surface surface);
    void unregisterImageUpdateSurface(IBinder token);
}
