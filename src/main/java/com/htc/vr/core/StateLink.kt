/*
 * Keeps a string-keyed state map that can be read and written by key or by Kotlin property
 * delegation, watched per key as conflated flows, and mirrored across binder links. Linking to an
 * upstream IStateLink hands it this instance's messenger port and merges the snapshot it returns.
 * After that, MESSAGE_PROPERTY_UPDATE bundles arriving on the port are merged and forwarded to
 * every downstream. Downstreams register through the binder link call, get a snapshot of the whole
 * map, and are removed when their binder dies. Every shared map is guarded by the instance
 * monitor, and close releases links and channels once.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

private const val MESSAGE_PROPERTY_UPDATE = 2001
private const val TAG = "[StateLink]"

/**
 * Makes the delegate reachable by reflection, casts it to StateLink, and returns the typed flow
 * for the property's name; a property with any other delegate throws ClassCastException.
 */
fun <T> KProperty0<T>.stateFlow(): Flow<T> {
    this.isAccessible = true
    val link = this.getDelegate() as StateLink
    return link.stateFlow(this)
}

/**
 * The public api of StateLink
 */
class StateLink : IStateLink.Stub(), AutoCloseable {
    /**
     * Set only by close; after that, link, unlink and stateFlow throw, and the binder link and
     * unlink calls return without doing anything.
     */
    private var mClosed = false

    /**
     * Key value map representing current state.
     *
     * Must be only access in synchronized(this)
     */
    private val mMap = mutableMapOf<String, Any?>()

    /**
     * The state change channels for each keys.
     *
     * Must be only access in synchronized(this)
     */
    private val mChannelMap = mutableMapOf<String, ConflatedBroadcastChannel<Any?>>()

    /**
     * The upstream links.
     *
     * Must be only access in synchronized(this)
     */
    private val mUpstreamMap = mutableMapOf<IBinder, UpstreamRecord>()

    /**
     * The downstream links.
     *
     * Must be only access in synchronized(this)
     */
    private val mDownstreamMap = mutableMapOf<IBinder, DownstreamRecord>()

    init {
        Logger.i("$TAG new StateLink: $this")
    }

    /**
     * The port to communicate with upstream
     */
    private val mPort = ImmediateMessenger.create { code, data ->
        Logger.d("$TAG messenger receive code=$code, data=$data")
        // Only property updates are handled; any other code is logged and ignored.
        when (code) {
            MESSAGE_PROPERTY_UPDATE -> {
                // The callback can arrive on a binder thread, so it takes the same monitor the
                // @Synchronized members use before merging.
                synchronized(this@StateLink) {
                    internalUpdateLocked(data)
                }
            }
        }
    }

    @Synchronized
    operator fun get(key: String): Any? {
        return mMap[key]
    }

    /**
     * Stores locally first, which notifies local flows, then sends a one-key bundle to every
     * downstream; upstreams are not told. The broadcast happens even when the value was equal,
     * since only the local store returns early.
     */
    @Synchronized
    operator fun set(key: String, value: Any?) {
        // Set internal
        internalSetLocked(key, value)
        // Broadcast to downstream
        if (mDownstreamMap.isNotEmpty()) {
            val data = Bundle()
            with(BundleHelper) { data.putBundle(key, value) }
            broadcastLocked(MESSAGE_PROPERTY_UPDATE, data)
        }
    }

    private fun internalSetLocked(key: String, value: Any?) {
        // Equality uses equals, so setting "mode" to 3 twice stores and emits once.
        if (mMap[key] == value) {
            return
        }
        mMap[key] = value
        // Only keys that already have a channel, created by stateFlow, are notified; other keys
        // just update the map.
        mChannelMap[key]?.offer(value)
    }

    /**
     * Merges each key and then relays the whole bundle unchanged, so an update travels down a
     * chain of links hop by hop. A null bundle is ignored.
     */
    private fun internalUpdateLocked(data: Bundle?) {
        if (data != null) {
            for (key in data.keySet()) {
                internalSetLocked(key, data.get(key))
            }
            // Broadcast to downstream
            broadcastLocked(MESSAGE_PROPERTY_UPDATE, data)
        }
    }

    /**
     * Caller must hold the monitor; each send is made synchronously in turn.
     */
    private fun broadcastLocked(code: Int, data: Bundle?) {
        Logger.d("$TAG broadcast: code=$code, data=$data")
        for (value in mDownstreamMap.values) {
            value.service.send(code, data)
        }
    }

    @Synchronized
    fun stateFlow(key: String): Flow<Any?> {
        check(!mClosed)
        // The channel is seeded with the current value so a new collector sees it at once; later
        // calls for the key share it, and slow collectors only get the latest value.
        return mChannelMap.getOrPut(key) { ConflatedBroadcastChannel(get(key)) }.asFlow()
    }

    fun <T> stateFlow(property: KProperty0<T>): Flow<T> {
        val key = property.name
        val flow = stateFlow(key)
        // Convert each raw value to the property's type
        return flow.map {
            // Each raw value goes through BundleHelper.convert to the property's erased class and
            // is then cast to T without a check.
            with(BundleHelper) { it.convert(property.returnType.jvmErasure.java) } as T
        }
    }

    /**
     * Link to an upstream
     */
    @Synchronized
    fun link(upstream: IStateLink): StateLink {
        Logger.i("$TAG link upstream: $upstream")
        check(!mClosed)
        val binder = upstream.asBinder()
        // Upstreams are identified by binder, so linking the same one twice does nothing.
        if (!mUpstreamMap.containsKey(binder)) {
            // Link to the upstream
            try {
                val data = upstream.link(mPort)
                if (data != null) {
                    internalUpdateLocked(data)
                }
            } catch (e: RemoteException) {
                Logger.e("$TAG failed to link upstream $upstream: remote is dead", e)
                // On a dead remote nothing is recorded, but this is still returned so chained
                // calls continue.
                return this
            }
            // The record keeps the port so that closing it can ask the upstream to drop this link.
            mUpstreamMap[binder] = UpstreamRecord(upstream, mPort)
        }
        return this
    }

    @Synchronized
    fun unlink(upstream: IStateLink) {
        Logger.i("$TAG unlink upstream: $upstream")
        check(!mClosed)
        // Unknown upstreams are ignored; a known one is told to unlink.
        mUpstreamMap.remove(upstream.asBinder())?.close()
    }

    /**
     * Returns a snapshot only on the first link of a live downstream; it returns null when this
     * instance is closed, the downstream is already linked, or its binder is already dead.
     */
    @Synchronized
    override fun link(downstream: IImmediateMessenger): Bundle? {
        Logger.i("$TAG link downstream: $downstream")
        if (mClosed) {
            return null
        }
        val binder = downstream.asBinder()
        if (!mDownstreamMap.containsKey(binder)) {
            val deathRecipient = object : IBinder.DeathRecipient {
                override fun binderDied() {
                    Logger.i("$TAG detect death of downstream: $downstream")
                    // Removal goes through unlink, which takes the monitor itself.
                    unlink(downstream)
                }
            }
            try {
                downstream.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: RemoteException) {
                Logger.e("$TAG failed to link downstream $downstream: remote is dead", e)
                return null
            }
            mDownstreamMap[binder] = DownstreamRecord(ImmediateMessenger(downstream), deathRecipient)
            // Return current state
            val data = Bundle()
            // The snapshot carries every current key, so a new downstream starts fully in sync.
            mMap.forEach {
                with(BundleHelper) { data.putBundle(it.key, it.value) }
            }
            return data
        }
        return null
    }

    @Synchronized
    override fun unlink(downstream: IImmediateMessenger) {
        Logger.i("$TAG unlink downstream: $downstream")
        if (mClosed) {
            return
        }
        mDownstreamMap.remove(downstream.asBinder())?.close()
    }

    /**
     * Order of release: downstream death recipients are removed, then upstreams are asked to
     * unlink, then channels are closed so collectors complete.
     */
    @Synchronized
    override fun close() {
        if (mClosed) {
            return
        }
        Logger.i("$TAG close $this")
        for (value in mDownstreamMap.values) {
            value.close()
        }
        mDownstreamMap.clear()
        for (value in mUpstreamMap.values) {
            value.close()
        }
        mUpstreamMap.clear()
        for (channel in mChannelMap.values) {
            channel.close()
        }
        mChannelMap.clear()
        mClosed = true
    }

    @Synchronized
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
        val value = with(BundleHelper) {
            // Converts the stored raw value to the property's erased type.
            mMap[property.name].convert(property.returnType.jvmErasure.java)
        } as T
        // The converted value is written back straight into the map, without notifying flows or
        // downstreams, so later reads find it already converted.
        if (mMap[property.name] != value) {
            mMap[property.name] = value
        }
        return value
    }

    /**
     * Delegated writes go through set so flows and downstreams are notified.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        set(property.name, value)
    }

    /**
     * The information about upstream state link.
     */
    private class UpstreamRecord(
        val service: IStateLink,
        val port: IImmediateMessenger
    ) {
        fun close() {
            try {
                // A RemoteException is ignored, since a dead upstream has nothing left to unlink.
                service.unlink(port)
            } catch (e: RemoteException) {
                // ignore
            }
        }
    }

    /**
     * The information about downstream state link.
     */
    private class DownstreamRecord(
        val service: ImmediateMessenger,
        val deathRecipient: IBinder.DeathRecipient
    ) {
        fun close() {
            service.binder.asBinder().unlinkToDeath(deathRecipient, 0)
        }
    }

    /**
     * Lets garbage collection release links that were never closed; close returns early if already
     * done.
     */
    protected fun finalize() {
        close()
    }
}
