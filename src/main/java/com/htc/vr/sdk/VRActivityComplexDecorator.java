/*
 * Gets the pieces VR needs from two services: the OEM config service, bound on create and read key
 * by key, and the VR server, reached through VRClient.bindAsync. The asynchronous answer is moved
 * to the main thread, where onClientReady fills in the camera manager, the asset manager and the
 * OEM binder, then notifies the listener in a fixed order. A destroyed flag, set once by
 * onDestroy, makes late answers and binder deaths close or drop themselves. The getters return
 * whatever has been fetched so far, which is often null.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient;
import com.htc.vr.core.IVRServiceManager;
import com.htc.vr.core.VRClientConfiguration;

import java.util.function.BiConsumer;

import vive.wave.vr.oem.lib.IVRConfigService;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

/**
 * The decorator VR uses: binds the VR server through VRClient and the OEM config service on
 * create. Once the server binding has an answer it looks up the camera manager, the asset manager
 * and the OEM service, then tells the listener onConnected (also without a server) and, with a
 * server, onServerReady.
 */
public class VRActivityComplexDecorator extends VRActivityDecorator {
    private static final String TAG = "VRActivityComplexDecorator";
    private static final String CONTROLLER_MODEL_PATH = "controller/";

    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the server answer arrives and again after onDestroy. mCameraManager and
     * mAssetManager stay null when the server or its lookup fails.
     */
    private VRClient mVRClient = null;
    private IVRCameraManager mCameraManager = null;
    private IVRAssetManager mAssetManager = null;
    private IVRConfigService mConfigService = null;
    private boolean mConfigBound = false;
    /**
     * Set once and never cleared; late callbacks read it on the main thread to tell that the
     * activity is gone.
     */
    private boolean mDestroyed = false;

    private final ServiceConnection mConfigConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "config service connected");
            // ServiceConnection callbacks arrive on the main thread; until this one runs,
            // getConfigData returns null.
            mConfigService = IVRConfigService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "config service disconnected");
            mConfigService = null;
        }
    };

    /**
     * Keeps the activity only; nothing is bound before onCreate.
     */
    public VRActivityComplexDecorator(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = new Intent().setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
        intent.putExtra("VERSION", BuildConfig.VERSION_NAME);
        // Stays false when bindService refuses, so onDestroy knows there is nothing to unbind.
        mConfigBound = mActivity.bindService(intent, mConfigConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bind config service " + mConfigBound);

        // The answer is always handled later on the main thread, so the listener hears of it
        // after the activity's own onCreate has finished.
        VRClient.bindAsync(mActivity).whenComplete(new BiConsumer<VRClient, Throwable>() {
            @Override
            public void accept(final VRClient client, Throwable error) {
                // The error is not passed on; a bind that completes exceptionally reaches
                // onClientReady as a null client.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onClientReady(client);
                    }
                });
            }
        });
    }

    private void onClientReady(VRClient client) {
        // An answer that arrives after onDestroy is closed at once instead of stored, since
        // nothing would close it later.
        if (mDestroyed) {
            if (client != null) {
                client.close();
            }
            return;
        }
        Log.i(TAG, "VR server " + (client != null ? "connected" : "not available"));
        mVRClient = client;
        IBinder oemBinder = null;
        if (client != null) {
            // A RemoteException partway through keeps what was already fetched. For example, a
            // server that dies after getCameraManager leaves a camera manager with no asset
            // manager, and because client is non-null, onServerReady is still sent.
            try {
                IVRClient remote = IVRClient.Stub.asInterface(client.getBinder());
                mCameraManager = remote.getCameraManager();
                IVRServiceManager serviceManager = remote.getServiceManager();
                if (serviceManager != null) {
                    mAssetManager = IVRAssetManager.Stub.asInterface(
                            serviceManager.acquireService(IVRAssetManager.class.getCanonicalName()));
                    oemBinder = serviceManager.acquireService(IVRCustomizedOEMService_api1.class.getCanonicalName());
                }
            } catch (RemoteException e) {
                Log.w(TAG, "server is dead", e);
            }
        }
        // Without a listener nothing is reported and the OEM binder is not watched; setting a
        // listener later does not replay these calls.
        if (mListener == null) {
            return;
        }
        mListener.onConnected();
        // The binder is linked before it is reported, so a death after this point still produces a
        // later null report.
        if (oemBinder != null) {
            watchOemBinder(oemBinder);
            mListener.onOemBinderChanged(oemBinder);
        }
        if (client != null) {
            // Sent last, so the listener has the OEM binder before it hears the server is ready;
            // hasExternalDisplay is evaluated now and its result is not kept.
            mListener.onServerReady(hasExternalDisplay());
        }
    }

    // A dead OEM service is reported as a null binder.
    private void watchOemBinder(IBinder binder) {
        try {
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    // binderDied runs on a binder thread, so the report is moved to the main
                    // thread, where mDestroyed and mListener are read as everywhere else.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mDestroyed && mListener != null) {
                                mListener.onOemBinderChanged(null);
                            }
                        }
                    });
                }
            }, 0);
        } catch (RemoteException e) {
            Log.w(TAG, "OEM service is dead", e);
        }
    }

    private boolean hasExternalDisplay() {
        DisplayManager dm = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        // True when at least one display in the presentation category exists; a null
        // DisplayManager gives false.
        return dm != null && dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    /**
     * Runs once; VR.informStop and the activity's onDestroy may both call it.
     */
    @Override
    public void onDestroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // Unbinds only if bindService returned true; otherwise there is nothing to unbind.
        if (mConfigBound) {
            mConfigBound = false;
            mActivity.unbindService(mConfigConnection);
        }
        mConfigService = null;
        if (mVRClient != null) {
            // The client is released only here, for one that was stored; an answer still in flight
            // is closed by onClientReady, through mDestroyed.
            mVRClient.close();
            mVRClient = null;
        }
    }

    @Override
    public VRClientConfiguration getClientConfiguration() {
        // The second flag is true only when the server gave a camera manager; the first is always
        // false.
        return new VRClientConfiguration(false, mCameraManager != null);
    }

    @Override
    public VRClient getVRClient() {
        return mVRClient;
    }

    @Override
    public IVRCameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    public IVRAssetManager getAssetManager() {
        return mAssetManager;
    }

    /**
     * No plugin modules are served; null is what InputMapper takes as none.
     */
    @Override
    public IBinder getPluginModule(String name) {
        return null;
    }

    /**
     * The controller's model zip, controller/<id>.zip, from the server's asset manager; null
     * without one or when it has no such file.
     */
    @Override
    public AssetFileDescriptor getControllerModelFileDescriptor(int controllerId) {
        if (mAssetManager == null) {
            return null;
        }
        try {
            // For controllerId 3 the path is controller/3.zip.
            return mAssetManager.open(CONTROLLER_MODEL_PATH + controllerId + ".zip");
        } catch (RemoteException e) {
            Log.w(TAG, "asset manager is dead", e);
            return null;
        }
    }

    /**
     * The config service's value for key; null while it is not connected or has none.
     */
    @Override
    public String getConfigData(String key) {
        // The field is read once, so the null check and the call use the same reference even if
        // the connection drops in between.
        IVRConfigService service = mConfigService;
        if (service == null || key == null) {
            return null;
        }
        try {
            return service.getConfigValue(key);
        } catch (RemoteException e) {
            Log.w(TAG, "config service is dead", e);
            return null;
        }
    }

    /**
     * The section's value under its own key. A null section (every key) gives null, since the
     * config service answers one key at a time; callers then read per key.
     */
    @Override
    public Bundle getConfigBundle(String section) {
        // For example, section abc whose config value is 1 gives a Bundle holding one entry, abc
        // mapped to 1.
        String value = getConfigData(section);
        if (value == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(section, value);
        return bundle;
    }
}
