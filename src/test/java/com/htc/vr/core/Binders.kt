/*
 * Test helper that makes an in-process binder behave like one in another process, including its
 * death.
 */
package com.htc.vr.core

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/**
 * A binder of another process: it only forwards transactions to [local], so asInterface of it gives
 * the Proxy and every call goes through a Parcel, as it does across processes; and it can die.
 */
class Remote(private val local: IBinder) : Binder() {
    /**
     * Recipients registered through linkToDeath; the flags argument is ignored.
     */
    private val recipients = mutableListOf<IBinder.DeathRecipient>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        local.transact(code, data, reply, flags)

    override fun getInterfaceDescriptor(): String? = local.interfaceDescriptor
    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { recipients += recipient }
    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = recipients.remove(recipient)
    /**
     * Iterates over a copy, so a recipient that unlinks itself inside binderDied does not change
     * the list mid-loop.
     */
    fun die() = recipients.toList().forEach { it.binderDied() }
}

fun remote(local: IBinder): IBinder = Remote(local)
