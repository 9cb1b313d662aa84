/*
 * Forwards the runtime's three InputMapperInterface calls one for one to an IInputMapper plugin,
 * giving init the owner context and module binder this object was built with. The plugin reports
 * its mapping back through the static native methods, which need no instance.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.core.plugin.IInputMapper;

/**
 * The input mapper of a VR when the server ships a mapping plugin: the runtime's calls go to the
 * plugin. Also the runtime's entry for the mappings themselves (nativeSet, nativeClear).
 */
public class InputMapper implements InputMapperInterface {
    private static final String TAG = "InputMapper";

    private final Context mOwner;
    private final IInputMapper mPlugin;
    private final IBinder mModule;

    public InputMapper(Context owner, IInputMapper plugin, IBinder module) {
        mOwner = owner;
        mPlugin = plugin;
        mModule = module;
    }

    @Override
    public int init(int version) {
        Log.d(TAG, "init " + version);
        // The result is whatever the plugin returns; this class adds only a debug log of the
        // runtime's version.
        return mPlugin.init(mOwner, mModule, version);
    }

    @Override
    public void quit() {
        mPlugin.quit();
    }

    @Override
    public boolean setInputRequest(int deviceType, InputAttribute[] request) {
        return mPlugin.setInputRequest(deviceType, request);
    }

    /**
     * Gives the runtime the mapping of a device type, as rows of {device input, requested input}.
     */
    public static native void nativeSet(int deviceType, InputAttribute[][] mapping);

    /**
     * Drops the runtime's mapping of a device type.
     */
    public static native void nativeClear(int deviceType);
}
