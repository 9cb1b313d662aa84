package com.htc.vr.core

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A binder that only forwards transactions to [local], so asInterface of it gives the Proxy and
 * every call goes through a Parcel, as it does across processes.
 */
fun remote(local: IBinder): IBinder = object : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        local.transact(code, data, reply, flags)

    override fun getInterfaceDescriptor(): String? = local.interfaceDescriptor
}

/** The host's part: starts a stand-in service of the VR server app and lets bindService reach it. */
fun <T : Service> serve(cls: Class<T>): T {
    val service = Robolectric.setupService(cls)
    val component = ComponentName("com.htc.vr.core.server", cls.name)
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        Intent().setComponent(component), component, service.onBind(Intent()))
    return service
}
