/*
 * Wraps a remote hand-gesture service for one client. The constructor registers for binder death,
 * and start() asks the service to start using a Binder token and a config bundle. It then links an
 * event channel and a state channel and launches main-thread coroutines that pass abnormal events
 * and state changes to the Listener. stop() cancels those coroutines and closes the links before
 * telling the service to stop. close() also cancels the scope, unlinks the death watch and runs
 * the release callback.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.HandGestureState
import com.htc.vr.core.EventLink
import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.Logger
import com.htc.vr.core.StateLink
import com.htc.vr.core.VRClientProfile
import com.htc.vr.core.stateFlow
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class VRHandGesture(

    private val mService: IVRHandGestureManager,
    private val mListener: Listener,
    private val mReleaseService: () -> Unit,

    ) : AutoCloseable, IBinder.DeathRecipient {
    private val TAG = "[${javaClass.simpleName}]"

    interface Listener {
        fun onAbnormal()
        fun onChange(state: HandGestureState)
    }

    /**
     * Both properties are delegated to the StateLink, so every read of state goes through the
     * link.
     */
    inner class Data(st: StateLink) {
        var restrict: Boolean by st
        var state: HandGestureState by st
    }

    private val VRCoreEvent_Abnormal = 31001

    private val mConfig = VRClientProfile(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    /**
     * This Binder is the client identity token passed to every service call.
     */
    private val mClient = Binder()
    private val mScope = CoroutineScope(Dispatchers.Main)
    private val mJobs = mutableListOf<Job>()
    private var mData: Data? = null
    private var mStarted = false
    private var mEventLink: EventLink? = null
    private var mStateLink: StateLink? = null
    /**
     * Completes when the service's binder dies, before close() runs.
     */
    val died = CompletableFuture<Unit>()

    init {
        mService.asBinder().linkToDeath(this, 0)
    }

    @Synchronized
    override fun binderDied() {
        Logger.i("detect death of service: " + TAG + " " + mService)
        mService.asBinder().unlinkToDeath(this, 0)
        died.complete(Unit)
        close()
    }

    fun start(): Boolean {
        Logger.d("${TAG} start()")
        // Throws IllegalStateException if start() is called again while started.
        check(!mStarted)

        try {
            // If the service refuses, nothing is linked, mStarted stays false and false is
            // returned.
            if (mService.start(mClient, mConfig.toBundle())) {
                mService.getEventLink(mClient)?.also { link ->
                    EventLink().link(link).also {
                        mEventLink = it
                    }.also {
                        mJobs.add(mScope.launch {
                            it.eventFlow().collect {
                                // Events with any other code are ignored.
                                if (it.code == VRCoreEvent_Abnormal) {
                                    mListener.onAbnormal()
                                }
                            }
                        })
                    }
                }

                mService.getStateLink(mClient)?.also { link ->
                    StateLink().link(link).also {
                        mData = Data(it)
                        mStateLink = it
                    }.also {
                        mJobs.add(mScope.launch {
                            mData!!::state.stateFlow().collect {
                                // Each state value from the flow reaches onChange on the main
                                // dispatcher.
                                mListener.onChange(it)
                            }
                        })
                    }
                }

                mStarted = true
            }
            return mStarted
        } catch (e: RemoteException) {
            // Failure tears everything down, including the scope and the release callback.
            close()
            e.printStackTrace()
            Logger.w("${TAG} start fail.")
            return false
        }
    }

    fun stop() {
        Logger.d("${TAG} stop() +")
        check(mStarted)
        try {
            // Collectors and links are dropped before the service is told to stop; the finally
            // block clears mStarted even if stopping fails.
            cleanup()
            mService.stop(mClient)
        } catch (e: RemoteException) {
            close()
            e.printStackTrace()
        } catch (e: Exception) {
            close()
            e.printStackTrace()
        } finally {
            mStarted = false
            Logger.d("${TAG} stop() -")
        }
    }

    fun getState(data: HandGestureState): Boolean {
        check(mStarted)
        // Returns false when the service gave no state link, even though started.
        mData?.also {
            data.right = it.state.right
            data.left = it.state.left
            data.timestamp = it.state.timestamp
            return true
        }
        return false
    }

    override fun close() {
        Logger.d("${TAG} close")
        cleanup()
        // Once the scope is cancelled, any later launch produces an already-cancelled job.
        mScope.cancel()
        mService.asBinder().unlinkToDeath(this, 0)
        mReleaseService.invoke()
    }

    private fun cleanup() {
        mJobs.forEach { it.cancel() }
        mJobs.clear()
        mData = null
        mStateLink?.close()
        mStateLink = null
        mEventLink?.close()
        mEventLink = null
    }
}
