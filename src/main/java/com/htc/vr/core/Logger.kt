/*
 * Routes every log call through android.util.Log under the single tag VRCORE. JvmStatic lets Java
 * callers write Logger.d without going through INSTANCE.
 */
package com.htc.vr.core

import android.util.Log

object Logger {
    private const val TAG = "VRCORE"

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String, ex: Throwable) {
        Log.e(TAG, msg, ex)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun v(msg: String) {
        Log.v(TAG, msg)
    }
}
