/*
 * Wraps an IImmediateMessenger so that sends ignore RemoteException. Its companion builds local
 * Binder stubs that pass each incoming send straight to a Kotlin callback.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.RemoteException

class ImmediateMessenger(val binder: IImmediateMessenger) {
    fun send(resultCode: Int, resultData: Bundle?) {
        try {
            binder.send(resultCode, resultData)
        }
        catch (e: RemoteException) {
        }
    }

    companion object {
        fun create(callback: (Int, Bundle?) -> Unit) : IImmediateMessenger {
            return object : IImmediateMessenger.Stub(){
                override fun send(code: Int, data: Bundle?) {
                    callback.invoke(code, data)
                }
            }
        }
    }

}//class ImmediateMessenger
