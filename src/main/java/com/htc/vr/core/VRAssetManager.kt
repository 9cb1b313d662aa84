/*
 * Wraps an IVRAssetManager binder so callers can list and open assets without handling
 * RemoteException. Each call is logged first, and a dead remote gives an empty array from list and
 * null from open.
 */
package com.htc.vr.core

import android.os.RemoteException
import android.util.Log

import java.io.InputStream

class VRAssetManager (private val mBinder: IVRAssetManager) {

    fun list(path: String): Array<String> {
        try {
            Log.d("VRCORE", "call IVRAssetManager::list")
            return mBinder.list(path)
        }
        catch (e: RemoteException) {
            Log.w("VRCORE", "remote is dead", e)
            return arrayOf()
        }
    }

    fun open(fileName: String): InputStream? {
        try {
            Log.d("VRCORE", "call IVRAssetManager::open")
            // open also returns null when the binder call itself returns null.
            return mBinder.open(fileName)?.createInputStream()
        }
        catch (e: RemoteException) {
            Log.w("VRCORE", "remote is dead", e)
        }
        return null
    }

}
