package com.htc.vr.core

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/**
 * A binder that only forwards transactions to [local], so asInterface of it gives the Proxy and
 * every call goes through a Parcel, as it does across processes.
 */
fun remote(local: IBinder): IBinder = object : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        local.transact(code, data, reply, flags)

    override fun getInterfaceDescriptor(): String? = local.interfaceDescriptor
}
