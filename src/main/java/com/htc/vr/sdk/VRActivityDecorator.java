/*
 * Abstract base for the object that links an activity to the VR server. Subclasses implement
 * create and destroy, the service getters and the config reads, and report through one optional
 * Listener; the start, resume, pause and stop hooks do nothing unless overridden.
 */
package com.htc.vr.sdk;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.VRClientConfiguration;

/**
 * Connects an activity to the VR server and its services, follows the activity's lifecycle, and
 * tells its Listener when the connection and the server are ready.
 */
public abstract class VRActivityDecorator {

    public interface Listener {
        void onFinishActivity();
        void onServerReady(boolean hasExternalDisplay);
        void onConnected();
        void onConfigChanged(Bundle config);
        void onNativeReady();
        void onOemBinderChanged(IBinder binder);
    }

    /**
     * At most one listener; setListener replaces it, and while it is null every notification is
     * dropped.
     */
    protected Listener mListener = null;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Subclasses start their connections here; the abstract getters may return null until the
     * connection answers.
     */
    public abstract void onCreate(Bundle savedInstanceState);

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public abstract void onDestroy();

    /**
     * The runtime's native side is ready; passed on to the listener.
     */
    public void onNativeReady() {
        if (mListener != null) {
            mListener.onNativeReady();
        }
    }

    public abstract VRClientConfiguration getClientConfiguration();

    /**
     * Null until connected, and when no server could be bound.
     */
    public abstract VRClient getVRClient();

    public abstract IVRCameraManager getCameraManager();

    public abstract IVRAssetManager getAssetManager();

    public abstract IBinder getPluginModule(String name);

    public abstract AssetFileDescriptor getControllerModelFileDescriptor(int controllerId);

    public abstract String getConfigData(String key);

    public abstract Bundle getConfigBundle(String section);
}
