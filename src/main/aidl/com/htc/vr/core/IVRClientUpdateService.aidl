package com.htc.vr.core;

interface IVRClientUpdateService {
    boolean checkUpdate(int hostVersionCode, String hostVersionName, int clientVersionCode, String clientVersionName);
    AssetFileDescriptor openUpdateApk();
}
