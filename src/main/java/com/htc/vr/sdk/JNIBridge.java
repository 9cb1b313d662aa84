/*
 * Wraps one native query and logs its answer on every call; the constructor ignores its context.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Device queries of the VR runtime for a platform.
 */
public class JNIBridge {
    private static final String TAG = "JNIBridge";

    public JNIBridge(Context context) {
    }

    /**
     * Asks the runtime whether the HMD tracks position (6DoF) or only rotation, and returns it.
     */
    public boolean checkHMD6DoF() {
        // Each call asks the runtime again; nothing is cached.
        boolean is6DoF = nativeIsHMD6DoF();
        Log.i(TAG, "HMD is " + (is6DoF ? "6DoF" : "3DoF"));
        return is6DoF;
    }

    private native boolean nativeIsHMD6DoF();
}
