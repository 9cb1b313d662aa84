/*
 * Fans events out to two kinds of receiver: each event sent here goes to local Flow collectors
 * through a broadcast channel, and over Binder to every linked downstream messenger. Linking an
 * upstream IEventLink hands it the shared port mPort. Events the upstream sends through that port
 * re-enter send, so they also reach local collectors and downstreams. Downstreams register through
 * the AIDL link and are dropped when their process dies. After close, the local-facing methods
 * fail their check, while the remote-facing link and unlink return quietly.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class EventLink : IEventLink.Stub(), AutoCloseable {
    data class Event(
        val code: Int,
        val data: Bundle?
    )

    /**
     * With BUFFERED capacity, send goes on without waiting until a subscriber's buffer fills.
     * After that it suspends, and under runBlocking the caller's thread blocks while it holds the
     * lock.
     */
    private val mChannel = BroadcastChannel<Event>(Channel.BUFFERED)
    private var mClosed = false
    /**
     * Both maps are keyed by binder, so two proxies of the same remote count as one link. Linked
     * maps keep insertion order for fan-out and teardown.
     */
    private val mUpstreamMap = linkedMapOf<IBinder, UpstreamRecord>()
    private val mDownstreamMap = linkedMapOf<IBinder, DownstreamRecord>()
    private val mPort : IImmediateMessenger

    init {
        mPort = ImmediateMessenger.create { code, data ->
            Logger.d("[EventLink] messenger receive code=$code, data=$data")
            send(code, data)
        }
        Logger.d("[EventLink] new $this")
    }

    fun send(code: Int, data: Bundle? = null) = send(Event(code, data))

    @Synchronized
    fun send(event: Event) = runBlocking {
        Logger.i("[EventLink] send: $event")
        check(!mClosed)

        mChannel.send(event)
        mDownstreamMap.values.forEach { downstream ->
            downstream.service.send(event.code, event.data)
        }
    }

    @Synchronized
    fun eventFlow(): Flow<Event> {
        check(!mClosed)
        // Each collection opens its own subscription, so a collector sees only the events sent
        // after it starts.
        return mChannel.asFlow()
    }

    /**
     * Link EventLink to upstream service
     */
    @Synchronized
    fun link(upstream: IEventLink) : EventLink {
        Logger.i("[EventLink] link upstream: $upstream")
        check(!mClosed)
        // A failed remote link is logged, but the record is still stored. So a repeated link of
        // the same upstream does nothing, and unlink or close will still try to detach it.
        upstream.asBinder().let { binder ->
            if (!mUpstreamMap.containsKey(binder)) {

                try {
                    upstream.link(mPort)
                }
                catch (e: RemoteException) {
                    Logger.e("[EventLink] failed to link upstream $upstream: remote is dead", e)
                }
                mUpstreamMap[binder] = UpstreamRecord(upstream, mPort)
            }
        }//let
        return this
    }

    /**
     * Unlink EventLink from upstream service
     */
    @Synchronized
    fun unlink(upstream: IEventLink) {
        Logger.i("[EventLink] unlink upstream: $upstream")
        check(!mClosed)
        upstream.asBinder().let { binder ->
            mUpstreamMap.remove(binder)?.close()
        }
    }

    /**
     * Link downstream to EventLink
     */
    @Synchronized
    override fun link(downstream: IImmediateMessenger) {
        Logger.i("[EventLink] link downstream: $downstream")
        if (mClosed) {
            return
        }

        downstream.asBinder().let { binder ->
            if (mDownstreamMap.containsKey(binder)) {
                return
            }

            // When the downstream process dies, unlink removes it, taking the same lock.
            val deathRecipient = object : IBinder.DeathRecipient {
                override fun binderDied() {
                    Logger.i("[EventLink] detect death of downstream: $downstream")
                    unlink(downstream)
                }
            }

            // If the remote is already dead, linkToDeath throws and the downstream is never
            // recorded.
            try {
                downstream.asBinder().linkToDeath(deathRecipient, 0)
            }
            catch (e: RemoteException) {
                Logger.e("[EventLink] failed to link downstream $downstream: remote is dead", e)
                return
            }

            mDownstreamMap[binder] = DownstreamRecord(ImmediateMessenger(downstream), deathRecipient)
        }
    }

    /**
     * Unlink downstream from EventLink
     */
    @Synchronized
    override fun unlink(downstream: IImmediateMessenger) {
        Logger.i("[EventLink] unlink downstream: $downstream")
        if (mClosed) {
            return
        }
        mDownstreamMap.remove(downstream.asBinder())?.close()
    }

    /**
     * This method may be called when close the EventLink.
     */
    @Synchronized
    override fun close() {
        if (mClosed) {
            return
        }
        Logger.i("[EventLink] close $this")

        // Remote links are released first, and the channel is closed last, which ends every local
        // Flow.
        mDownstreamMap.values.forEach { it.close() }
        mDownstreamMap.clear()

        mUpstreamMap.values.forEach { it.close() }
        mUpstreamMap.clear()

        mChannel.close()
        mClosed = true
    }

    protected fun finalize() {
        close()
    }

    private class DownstreamRecord(
        val service: ImmediateMessenger,
        val deathRecipient: IBinder.DeathRecipient
    ) {
        fun close() {
            service.binder.asBinder().unlinkToDeath(deathRecipient, 0)
        }
    }

    /**
     * Close ignores RemoteException because a dead upstream has nothing left to detach.
     */
    private class UpstreamRecord(
        val service: IEventLink,
        val port: IImmediateMessenger
    ) {
        fun close() {
            try {
                service.unlink(port)
            } catch (e: RemoteException) {
            }
        }
    }

}
