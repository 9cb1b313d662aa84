/*
 * Turns a dex file served by VRAssetManager into loadable code. load streams the file into the
 * activity's code cache directory and builds a DexClassLoader on that copy. The loader looks
 * classes up in the activity's loader first, then in the dex. Each call copies again, so loading a
 * path a second time replaces the file.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.util.Log;

import com.htc.vr.core.VRAssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dalvik.system.DexClassLoader;

/**
 * Loads code the server ships as dex files through its asset manager.
 */
public class DexManager {
    private static final String TAG = "DexManager";

    private final Activity mOwner;
    private final VRAssetManager mAssetManager;

    public DexManager(Activity owner, VRAssetManager assetManager) {
        mOwner = owner;
        mAssetManager = assetManager;
    }

    /**
     * Copies the dex at path from the asset manager into the code cache and returns a class loader
     * over it, parented by the activity's. Null when the asset manager has no such file or the
     * copy fails.
     */
    public ClassLoader load(String path) {
        InputStream in = mAssetManager.open(path);
        if (in == null) {
            Log.w(TAG, "no " + path + " in the asset manager");
            return null;
        }
        // Only the last path segment is kept, so "a/x.dex" and "b/x.dex" share one cached file.
        File dex = new File(mOwner.getCodeCacheDir(), new File(path).getName());
        try {
            // Removes an earlier copy, which setReadOnly may have left read-only, before it is
            // written again.
            dex.delete();
            FileOutputStream out = new FileOutputStream(dex);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to copy " + path, e);
            return null;
        }
        // A dex that is loaded must not be writable.
        dex.setReadOnly();
        // The code cache directory also serves as the optimized-output directory; null means no
        // extra native library path.
        return new DexClassLoader(dex.getPath(), mOwner.getCodeCacheDir().getPath(), null, mOwner.getClassLoader());
    }
}
