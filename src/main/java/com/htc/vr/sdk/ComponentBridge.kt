/*
 * Connects native code to the hand tracking, hand gesture and device profile services reached
 * through a VRClient. Each service is acquired asynchronously and wrapped in a JniModuleImpl,
 * which native code drives through IComponentClient start, stop and getBuffer. Each module runs
 * the remote start, stop and release calls on its own worker thread. The native side receives a
 * module through a nativeSet call that returns a handle, and that handle must later be passed to
 * the matching nativeFree call. When a service dies, its handle and module are released and the
 * service is acquired again. Activity onStart/onStop are forwarded so that natively started
 * modules pause and resume with the activity.
 */
package com.htc.vr.sdk

import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.htc.vr.DevProfile
import com.htc.vr.HandGestureState
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.client.VRHandGesture
import com.htc.vr.client.VRHandManager
import com.htc.vr.client.VRHandTracking
import com.htc.vr.core.IComponentClient
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import kotlin.jvm.JvmStatic

/**
 * These event codes go to nativePushEvent when a listener reports onAbnormal. A module also pushes
 * its code when a restart on activity start fails.
 */
val event_HandGesture_Abnormal = 31001
val event_HandTracking_Abnormal = 31101

class ComponentBridge(val vrClient: VRClient) : AutoCloseable {

    val TAG = this.javaClass.simpleName
    /**
     * Each Ptr field holds the handle returned by the matching nativeSet call. It stays 0 until
     * acquisition finishes, and the death handlers reset it to 0.
     */
    var handTracking: HandTrackingJniModule? = null
    var handTrackingPtr: Long = 0
    var handGesture: HandGestureJniModule? = null
    var handGesturePtr: Long = 0
    var profilePtr: Long = 0

    val gestureListener = object : VRHandGesture.Listener {
        override fun onChange(state: HandGestureState) {
            try {
                // The state argument is not used. A fresh HandGestureState is filled from the
                // remote through getState and handed to native code. When no gesture module is
                // attached yet, nothing happens.
                handGesture?.remote?.run { nativeSetHandGestureState(HandGestureState().also { getState(it) }) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onAbnormal() {
            try {
                handGesture?.run { pushEvent(event_HandGesture_Abnormal, System.nanoTime()) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    val trackingListener = object : VRHandTracking.Listener {

        override fun onAbnormal() {
            try {
                handTracking?.run {
                    pushEvent(event_HandTracking_Abnormal, System.nanoTime())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    init {
        // The death recipient only logs. Per-service recovery is handled by the died futures in
        // initHandTracking and initHandGesture.
        vrClient.binder.linkToDeath(object : IBinder.DeathRecipient{
            override fun binderDied() =
                Logger.d("$TAG VRClient is death.")
        }, 0)
        vrClient.handManager?.run {
            initHandTracking(this)
            initHandGesture(this)
        }

        with(vrClient) {
            profileManager?.run {
                // The profile handle is set later, on whatever thread completes the future. A
                // close before that completes frees a profilePtr of 0.
                acquireFirstAsync()?.run {
                    thenAccept { p ->
                        p?.run {
                            profilePtr = nativeSetProfile(load())
                        }
                    }
                }
            }
        }
    }

    override fun close() {
        // Native handles are freed before the modules are closed. Each module close blocks until
        // its worker thread has run the remote stop and release.
        nativeFreeHandGesture(handGesturePtr)
        nativeFreeHandTracking(handTrackingPtr)
        nativeFreeProfile(profilePtr)
        handGesture?.close()
        handGesture = null
        handTracking?.close()
        handTracking = null
    }

    fun onStart() {
        handGesture?.onActivityStart()
        handTracking?.onActivityStart()
    }

    fun onStop() {
        handGesture?.onActivityStop()
        handTracking?.onActivityStop()
    }

    /**
     * Runs a remote component's start, stop, getBuffer and release functions for native callers.
     * Start, stop and release are posted to a private HandlerThread that is created lazily on
     * first use. The active future holds the result of the current start attempt. scheduleStop
     * replaces it with a new, incomplete future, so a later start runs fnStart again.
     */
    open class JniModuleImpl(
            private val fnStart: () -> Boolean,
            private val fnStop: () -> Unit,
            private val fnGetBuffer: () -> ByteBuffer?,
            private val abnormalEvent: Int,
            private val fnRelease: () -> Unit) : IComponentClient, AutoCloseable {

        private val TAG = this.javaClass.simpleName
        /**
         * This becomes true only after a start requested by native code succeeds, and stop()
         * clears it. onActivityStart and onActivityStop act only while it is true.
         */
        private var callByNative = false
        private val mThread by lazy {
            HandlerThread("${javaClass.simpleName}Wrorker").apply {
                start()
            }
        }
        private val mHandler by lazy {
            Handler(mThread.looper)
        }
        private var active = CompletableFuture<Boolean>()

        override fun stop() {
            if (callByNative) {
                scheduleStop()
                callByNative = false
            }
        }

        /**
         * active.get() blocks until the current start attempt completes. After a stop, the future
         * is a fresh one, so the call waits for the next start. A failed start or an exception
         * gives null.
         */
        override fun getBuffer(): ByteBuffer? {
            return try {
                if (active.get()) fnGetBuffer() else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun start(): Boolean {
            // The caller blocks until the worker thread has run fnStart, or has skipped it because
            // a start already completed.
            callByNative = scheduleStart().get()
            return callByNative
        }

        private fun scheduleStart(): CompletableFuture<Boolean> {
            Logger.d("[$TAG] scheduleStart +")
            mHandler.post(Runnable {
                // A start that already completed since the last stop is not repeated. The posted
                // task returns at once, and the caller gets the same future with its earlier
                // result.
                if (active.isDone) {
                    return@Runnable
                }
                Logger.d("[$TAG] scheduleStart complete + ")
                try {
                    // An exception from fnStart completes the future with false, so waiting
                    // callers are released rather than left blocked.
                    active.complete(fnStart())
                } catch (e: Exception) {
                    active.complete(false)
                    e.printStackTrace()
                }
                Logger.d("[$TAG] scheduleStart complete - ")
            })
            Logger.d("[$TAG] scheduleStart -")
            return active
        }

        /**
         * Synchronized because stop can come from native code, from activity callbacks and from
         * close, each of which swaps the active future.
         */
        @Synchronized
        private fun scheduleStop() {
            Logger.d("[$TAG] active isDone=${active.isDone}")
            // A stop that arrives while a start is still pending does nothing.
            if (!active.isDone)
                return
            Logger.d("[$TAG] scheduleStop +")
            // After a failed start, only the future is reset so the next start retries. fnStop is
            // not posted, since nothing was started.
            if (!active.get()) {
                active = CompletableFuture()
                return
            }
            active = CompletableFuture()
            mHandler.post(Runnable {
                try {
                    fnStop()
                } catch (e: Exception) {
                    Logger.e("[$TAG]", e)
                    e.printStackTrace()
                }
            })
            Logger.d("[$TAG] scheduleStop -")
        }

        fun onActivityStart() {
            if (callByNative) {
                // Restarts a module that native code had started before the activity stopped. If
                // the restart fails, the module's abnormal event is pushed so native code learns
                // of it.
                scheduleStart().thenApply {
                    Logger.d("[$TAG] scheduleStart theApply +")
                    if (!it) {
                        Logger.e("[$TAG] restart fail when actvity onStart.")
                        pushEvent(abnormalEvent, System.nanoTime())
                    }
                    Logger.d("[$TAG] scheduleStart thenApply -")
                }
            }
        }

        fun onActivityStop() {
            if (callByNative) {
                scheduleStop()
            }
        }

        override fun close() {
            Logger.d("[$TAG] close +")
            // Order matters here. The stop and release tasks are queued first, then quitSafely
            // lets already-queued tasks run before the looper ends, and join waits for them.
            scheduleStop()
            mHandler.post {
                try {
                    fnRelease()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            mThread.quitSafely()
            mThread.join()
            Logger.d("[$TAG] close -")
        }

        fun pushEvent(event: Int, timestamp: Long) {
            mHandler.post {
                // The event is forwarded only when the current start attempt succeeded. The get()
                // call runs on the worker thread, not on the caller's.
                if (active.get())
                    nativePushEvent(event, timestamp)
            }
        }
    }

    internal fun initHandTracking(manager: VRHandManager) {
        with(manager) {
            // A null result from acquisition leaves tracking unset. Otherwise the module is
            // created and its native handle is stored.
            acquireHandTrackingAsync(trackingListener).thenAccept {
                Logger.d("[$TAG] acquireHandTrackingAsync thenAccept$it")
                it?.run {
                    Logger.d("[$TAG] acquireHandTrackingAsync thenAccept$it")
                    handTracking = HandTrackingJniModule(this).apply {
                                Logger.d("[$TAG] HandTrackingJniModule apply")
                                handTrackingPtr = nativeSetHandTracking(this)
                                Logger.d("[$TAG] handTrackingPtr=$handTrackingPtr")
                            }
                    // When the remote dies, release everything and acquire it again
                    died.thenAccept {
                        nativeFreeHandTracking(handTrackingPtr)
                        handTrackingPtr = 0
                        handTracking?.close()
                        handTracking = null
                        vrClient.handManager?.run { initHandTracking(this) }
                    }
                }
            }
        }
    }

    internal fun initHandGesture(manager: VRHandManager) {
        with(manager) {
            acquireHandGestureAsync(gestureListener).thenAccept {
                Logger.d("[$TAG] acquireHandGestureAsync thenAccept$it")
                it?.run {
                    Logger.d("[$TAG] acquireHandGestureAsync thenAccept$it")
                    handGesture = HandGestureJniModule(this).apply {
                                Logger.d("[$TAG] HandGestureJniModule apply")
                                handGesturePtr = nativeSetHandGesture(this)
                                Logger.d("[$TAG] handGesturePtr=$handGesturePtr")
                            }
                    // When the remote dies, release everything and acquire it again
                    died.thenAccept {
                        nativeFreeHandGesture(handGesturePtr)
                        handGesturePtr = 0
                        handGesture?.close()
                        handGesture = null
                        vrClient.handManager?.run { initHandGesture(this) }
                    }
                }
            }
        }
    }

    class HandTrackingJniModule(val remote: VRHandTracking):
            JniModuleImpl(
                fnStart = remote::start,
                fnStop = remote::stop,
                fnGetBuffer = remote::getBuffer,
                abnormalEvent = event_HandTracking_Abnormal,
                fnRelease = remote::close)

    class HandGestureJniModule(val remote: VRHandGesture):
                JniModuleImpl(
                    fnStart = remote::start,
                    fnStop = remote::stop,
                    fnGetBuffer = {null},
                    abnormalEvent = event_HandGesture_Abnormal,
                    fnRelease = remote::close)

    /**
     * Each nativeSet call returns a handle that close or a death handler later passes to the
     * matching nativeFree call.
     */
    external fun nativeSetHandTracking(module: IComponentClient): Long
    external fun nativeFreeHandTracking(ptr: Long)
    external fun nativeSetHandGesture(module: IComponentClient): Long
    external fun nativeFreeHandGesture(ptr: Long)
    private external fun nativeSetHandGestureState(state: HandGestureState)
    private external fun nativeSetProfile(values: DevProfile): Long
    private external fun nativeFreeProfile(ptr: Long)

    companion object {
        @JvmStatic
        external fun nativePushEvent(event: Int, timestamp: Long)
    }
}
