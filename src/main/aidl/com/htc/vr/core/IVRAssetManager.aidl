package com.htc.vr.core;

interface IVRAssetManager {
    String[] list(String path);
    AssetFileDescriptor open(String fileName);
}
