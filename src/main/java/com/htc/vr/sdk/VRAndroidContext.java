package com.htc.vr.sdk;

import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.VRAssetManager;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositor;

/**
 * What one VR instance holds of the server connection: its configuration and client, and the
 * compositor, renderer, camera manager, asset manager and dex manager found for it.
 */
public class VRAndroidContext {
    private static VRAndroidContext sCurrent = null;

    private final VRClientConfiguration mClientConfiguration;
    private final VRClient mVRClient;
    private VRCompositor mCompositor = null;
    private DoubleWideRenderer mDoubleWideRenderer = null;
    private IVRCameraManager mCameraManager = null;
    private VRAssetManager mAssetManager = null;
    private DexManager mDexManager = null;

    public VRAndroidContext(VRClientConfiguration clientConfiguration, VRClient client) {
        mClientConfiguration = clientConfiguration;
        mVRClient = client;
    }

    /**
     * This context becomes the process's current one, replacing the previous VR's.
     */
    public void makeCurrent() {
        synchronized (VRAndroidContext.class) {
            sCurrent = this;
        }
    }

    public VRClientConfiguration getClientConfiguration() {
        return mClientConfiguration;
    }

    public void setCompositor(VRCompositor compositor) {
        mCompositor = compositor;
    }

    public void setDoubleWideRenderer(DoubleWideRenderer renderer) {
        mDoubleWideRenderer = renderer;
    }

    public void setCameraManager(IVRCameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    public IVRCameraManager getCameraManager() {
        return mCameraManager;
    }

    public void setAssetManager(VRAssetManager assetManager) {
        mAssetManager = assetManager;
    }

    public void setDexManager(DexManager dexManager) {
        mDexManager = dexManager;
    }

    public DexManager getDexManager() {
        return mDexManager;
    }
}
