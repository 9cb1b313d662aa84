/*
 * Sends every message to android.util.Log under one shared tag. There is one method per priority,
 * from error to verbose.
 */
package com.htc.vr.client

import android.util.Log

object Logger {
    private const val Tag = "VRCORE"

    fun e(message: String) {
        Log.e(Tag, message)
    }

    /**
     * The throwable may be null.
     */
    fun e(message: String, ex: Throwable?) {
        Log.e(Tag, message, ex)
    }

    fun w(message: String) {
        Log.w(Tag, message)
    }

    fun i(message: String) {
        Log.i(Tag, message)
    }

    fun d(message: String) {
        Log.d(Tag, message)
    }

    fun v(message: String) {
        Log.v(Tag, message)
    }
}
