/*
 * Callback declares no methods, so a mapper implements it at no cost; the constructor stores
 * neither argument.
 */
package com.htc.vr.core;

import android.content.Context;

/**
 * The runtime's extension functions for an input mapper; the Callback is the mapper they serve.
 * The functions are the runtime's (native, a host not rebuilt here), so it holds nothing.
 */
public class ExtensionFunc {
    public interface Callback {
    }

    public ExtensionFunc(Context owner, Callback callback) {
    }
}
