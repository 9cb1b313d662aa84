/*
 * Wraps a hand tracker service binder so a client can pull the latest hand tracking frames from
 * shared memory. start() asks the service to begin, maps its shared memory read-only, takes a
 * reader over the ring buffer in its first section, and launches collectors for the optional event
 * and state links on the main dispatcher. getBuffer() copies the newest ring element into one
 * reusable direct buffer, and getTracking() also parses and converts it into the caller's
 * HandTracking. stop() and close() share cleanup(), binder death completes died and closes the
 * handle, and the stopped future is passed to every read as its stop signal.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.FingerType
import com.htc.vr.Hand
import com.htc.vr.HandPinchState
import com.htc.vr.HandTracking
import com.htc.vr.Vector3
import com.htc.vr.core.EventLink
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.StateLink
import com.htc.vr.core.VRClientProfile
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.core.stateFlow
import com.htc.vr.fbs.RawHand
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.RawPinch
import com.htc.vr.fbs.RawQuaternion
import com.htc.vr.fbs.RawVector3
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * A handle of VRHandTracking. Hand tracking data is read from a shared memory
 * provided by the service.
 *
 * @property mService The hand tracker service.
 * @property mListener Receives abnormal events.
 * @property mReleaseService Called on close to release the service.
 */
class VRHandTracking(
    private val mService: IVRHandTrackerManager,
    private val mListener: Listener,
    private val mReleaseService: () -> Unit
) : AutoCloseable, IBinder.DeathRecipient {
    /**
     * Log prefix of the runtime class name in brackets, e.g. "[VRHandTracking]".
     */
    private val TAG = "[" + this.javaClass.simpleName + "]"
    
    /**
     * Callback for abnormal service events; onAbnormal() is invoked from a coroutine on the main
     * dispatcher.
     */
    fun interface Listener {
        fun onAbnormal()
    }
    
    /**
     * Event code compared against each event from the event link; only this code reaches the
     * listener, every other code is ignored.
     */
    private val VRCoreEvent_Abnormal = 31101
    
    /**
     * Client version profile, sent to the service as a bundle by start().
     */
    private val config = VRClientProfile(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    /**
     * Token identifying this client in every service call: start, stop, getSharedMemory,
     * getEventLink and getStateLink.
     */
    private val mClient = Binder()
    /**
     * close() cancels this whole scope, after which no new collector can be launched.
     */
    private val mScope = CoroutineScope(Dispatchers.Main)
    /**
     * Collector jobs launched by start(); cleanup() cancels and clears them so a later start()
     * begins with an empty list.
     */
    private val mJobs: MutableList<Job> = mutableListOf()
    
    private var mStarted = false
    
    /**
     * Begins completed; start() swaps in an uncompleted future, and stop() or binder death
     * completes it.
     */
    private var stopped: CompletableFuture<Unit> = CompletableFuture()
    
    private var mSharedMemory: SharedMemory? = null
    private var mReader: LockFreeRingBuffer.Reader? = null
    /**
     * Direct buffer sized to one ring element and reused by every read.
     */
    private var mSnapshot: ByteBuffer? = null
    private var mEventLink: EventLink? = null
    
    /**
     * Holds the restrict state backed by a [StateLink].
     */
    private class Data(st: StateLink) {
        /**
         * Delegated to the state link, so each read gives the value the link currently holds.
         */
        var restrict: Boolean by st
    }
    
    /**
     * Completed once when the service dies, so callers can wait on it.
     */
    val died = CompletableFuture<Unit>()
    
    /**
     * Constructor to register binder death notification.
     */
    init {
        // Registered at construction so binderDied() can release this handle; close() removes the
        // registration.
        mService.asBinder().linkToDeath(this, 0)
        stopped.complete(Unit)
    }
    
    /**
     * Synchronized because the death notification can arrive on a binder thread while other calls
     * run.
     */
    @Synchronized
    override fun binderDied() {
        com.htc.vr.core.Logger.i("detect death of service: $TAG $mService")
        mService.asBinder().unlinkToDeath(this, 0)
        // Completing stopped before close() signals any read given this future, and died is
        // completed before resources are released.
        stopped.complete(Unit)
        died.complete(Unit)
        this.close()
    }
    
    /**
     * Start hand tracking data receiving.
     */
    fun start(): Boolean {
        com.htc.vr.core.Logger.d("$TAG start()")
        // Only one session at a time; a second start() without stop() throws
        // IllegalStateException.
        check(!mStarted)
        
        try {
            // A false reply leaves nothing mapped and the handle not started.
            if (!mService.start(mClient, config.toBundle())) {
                return false
            }
            
            mSharedMemory = SharedMemory.from(
                mService.getSharedMemory(mClient)
            )
            
            // The first section of the shared buffer holds the ring buffer.
            val buffer = mSharedMemory?.let { SharedBuffer.parse(it.mapReadOnly()) }
            val ringBuffer = buffer?.let { LockFreeRingBuffer.parse(it.section(0)) }
            
            mReader = ringBuffer!!.Reader()
            
            // Capacity equals the element size, so put() of one whole element fits exactly.
            mSnapshot = ringBuffer?.elementSize?.let { ByteBuffer.allocateDirect(it) }
            
            // When the service returns no event link, abnormal events are simply not delivered.
            mService.getEventLink(mClient)?.run {
                mEventLink = EventLink().link(this)
                
                mEventLink!!.let { link ->
                    mJobs.add(mScope.launch {
                        link.eventFlow().collect {
                            when (it.code) {
                                VRCoreEvent_Abnormal -> {
                                    mListener.onAbnormal()
                                }
                            }
                        }
                    })
                }
            }

            // Keep the restrict state observed while started.
            mService.getStateLink(mClient)?.run {
                val link = StateLink().link(this)
                mData = Data(link)
                mJobs.add(mScope.launch {
                    // Collecting keeps the state flow active; the value itself is only read
                    // through mData.restrict in the read methods.
                    mData!!::restrict.stateFlow().collect {
                    }
                })
                mStateLink = link
            }
            
            // Set only after every link is in place, and a fresh stopped future lets reads wait
            // until stop().
            mStarted = true
            stopped = CompletableFuture()
            
            return mStarted
        } catch (e: RemoteException) {
            // close() releases whatever was already set up and cancels the scope, so this handle
            // cannot be started again.
            this.close()
            e.printStackTrace()
            com.htc.vr.core.Logger.w("$TAG start fail.")
        }
        
        return false
    }
    
    /** Stop hand tracking data receiving. */
    fun stop() {
        com.htc.vr.core.Logger.d("$TAG stop() +")
        check(mStarted)
        
        // Cleared first, so later reads fail their check even if the remote stop call throws.
        mStarted = false
        
        try {
            // Signals reads before cleanup() drops the reader and snapshot they use.
            stopped.complete(Unit)
            cleanup()
            mService.stop(mClient)
        } catch (e: RemoteException) {
            this.close()
            e.printStackTrace()
        }catch (e: Exception) {
            this.close()
            e.printStackTrace()
        }
        com.htc.vr.core.Logger.d("$TAG stop() -")
    }
    
    private var mData: Data? = null
    private var mStateLink: StateLink? = null
    
    /**
     * Reads the latest hand tracking data into [data].
     *
     * Returns: false when restricted or no data could be read.
     */
    fun getTracking(data: HandTracking): Boolean {
        // Requires start(); after stop() this throws IllegalStateException.
        check(mStarted)
        
        // Restricted means no frame is copied and the caller's data is left unchanged.
        if (mData!!.restrict) {
            return false
        }
        
        return mReader?.let {
            try {
                // The read copies the newest element into mSnapshot, flips it, and re-points
                // mRawTracking at it as a flatbuffer root; false means nothing was read.
                if (!it.tryReadLastUntil(stopped) { byteBuffer ->
                        RawHandTracking.getRootAsRawHandTracking(mSnapshot!!.apply { clear(); put(byteBuffer); flip() }, mRawTracking)
                    }
                ) {
                    return false
                }
                
                // Converts into the caller's objects, reusing its existing hands where present.
                mRawTracking.convertTo(data)
                return true
            } catch (e: Exception) {
                // Parse or conversion failures are only printed and reported as false.
                e.printStackTrace()
            }
            return false
        } ?: false
    }
    
    /**
     * Reused accessor, valid only until the next read overwrites mSnapshot.
     */
    private val mRawTracking = RawHandTracking()
    
    /**
     * Copies the latest raw hand tracking data into a snapshot buffer.
     *
     * Returns: the snapshot, or null when restricted or no data could be read.
     */
    fun getBuffer(): ByteBuffer? {
        check(mStarted)
        
        if (mData!!.restrict) {
            return null
        }
        
        return mReader?.run {
            // The lambda argument is the element's bytes, copied whole into the snapshot.
            if (!tryReadLastUntil(stopped) {
                    mSnapshot?.run {
                        clear()
                        put(it)
                        flip()
                    }
                }
            ) {
                return null
            }

            // The same buffer is returned on every call and is overwritten by the next read. It is
            // flipped, so its remaining bytes are the copied ones.
            return mSnapshot
        }
    }
    
    /**
     * Release VRHand proxy.
     */
    override fun close() {
        com.htc.vr.core.Logger.d("$TAG close")
        cleanup()
        // A cancelled scope cannot launch again, so a closed handle cannot be restarted.
        mScope.cancel()
        mService.asBinder().unlinkToDeath(this, 0)
        // The release callback runs last, after the death registration is removed.
        mReleaseService()
    }
    
    /** Cancel jobs and release the event link, state link and shared memory. */
    private fun cleanup() {
        com.htc.vr.core.Logger.d("$TAG cleanup")
        // Jobs are cancelled before the links they collect from are closed.
        mJobs.forEach {
            it.cancel()
        }
        mJobs.clear()
        
        mData = null
        mStateLink?.close()
        mStateLink = null
        mEventLink?.close()
        mEventLink = null
        mSnapshot = null
        mReader = null
        mSharedMemory?.close()
        mSharedMemory = null
    }
    
    /**
     * Writes into the given HandTracking or a new one; a hand absent from the raw frame becomes
     * null.
     */
    private fun RawHandTracking.convertTo(data: HandTracking?): HandTracking {
        val result = data ?: HandTracking()
        val hand = RawHand()
        
        // One RawHand accessor serves both sides, which works because each conversion finishes
        // before the next reuses it.
        result.right = right(hand)?.convertTo(result.right)
        result.left = left(hand)?.convertTo(result.left)
        result.timestamp = timestamp()
        
        return result
    }
    
    /**
     * Unknown finger values fall back to FingerType.Index.
     */
    private fun RawPinch.convert(): HandPinchState {
        return HandPinchState(
            strength(),
            origin().convertTo(Vector3.identity),
            direction().convertTo(Vector3.identity),
            FingerType.getByValue(finger()) ?: FingerType.Index
        )
    }
    
    private fun RawHand.convertTo(h: Hand?): Hand {
        val data = h ?: Hand()
        val quat = RawQuaternion()
        val vec3 = RawVector3()
        
        // Bone 0 is the hand position; bones 1 to 20 go four per finger from thumb to pinky as
        // joint1, joint2, joint3, tip, e.g. bone 6 is index joint2.
        data.position = bones(vec3, 0).convertTo(data.position)
        data.orientation = orientation(quat).convertTo(data.orientation)
        
        val linearV = linearVel(vec3)
        // Velocities are optional; an absent one sets the field to null instead of keeping the
        // previous frame's value.
        data.linearVelocity = if (linearV != null) linearV.convertTo(data.linearVelocity) else null
        
        val angularV = angularVel(vec3)
        data.angularVelocity = if (angularV != null) angularV.convertTo(data.angularVelocity) else null
        
        data.pose = pinch()?.convert()
        data.confidence = confidence()
        
        // Unlike position, these results are not assigned back; the joint objects passed in are
        // the targets.
        bones(vec3, 1).convertTo(data.thumb.joint1)
        bones(vec3, 2).convertTo(data.thumb.joint2)
        bones(vec3, 3).convertTo(data.thumb.joint3)
        bones(vec3, 4).convertTo(data.thumb.tip)
        bones(vec3, 5).convertTo(data.index.joint1)
        bones(vec3, 6).convertTo(data.index.joint2)
        bones(vec3, 7).convertTo(data.index.joint3)
        bones(vec3, 8).convertTo(data.index.tip)
        bones(vec3, 9).convertTo(data.middle.joint1)
        bones(vec3, 10).convertTo(data.middle.joint2)
        bones(vec3, 11).convertTo(data.middle.joint3)
        bones(vec3, 12).convertTo(data.middle.tip)
        bones(vec3, 13).convertTo(data.ring.joint1)
        bones(vec3, 14).convertTo(data.ring.joint2)
        bones(vec3, 15).convertTo(data.ring.joint3)
        bones(vec3, 16).convertTo(data.ring.tip)
        bones(vec3, 17).convertTo(data.pinky.joint1)
        bones(vec3, 18).convertTo(data.pinky.joint2)
        bones(vec3, 19).convertTo(data.pinky.joint3)
        bones(vec3, 20).convertTo(data.pinky.tip)
        
        return data
    }
    
}
