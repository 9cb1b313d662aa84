package com.htc.vr.unity;

import android.content.Context;
import android.util.Log;

/**
 * Holds the context and package name through which the app's resources are reached. One shared
 * instance, set up by the activity in onCreate.
 */
public class ResourceWrapper {
    private static final String TAG = "ResourceWrapper";
    private static ResourceWrapper mInstance = null;

    private Context mContext = null;
    private String mPackageName = null;

    public static ResourceWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new ResourceWrapper();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setPackageName(String pkg) {
        mPackageName = pkg;
        Log.d(TAG, "Package name = " + mPackageName);
    }
}
