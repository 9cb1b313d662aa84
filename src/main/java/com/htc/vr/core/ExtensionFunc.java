package com.htc.vr.core;

import android.content.Context;

/**
 * The runtime's extension functions for an input mapper; the Callback is the mapper they serve.
 */
public class ExtensionFunc {
    public interface Callback {
    }

    private final Context mOwner;
    private final Callback mCallback;

    public ExtensionFunc(Context owner, Callback callback) {
        mOwner = owner;
        mCallback = callback;
    }
}
