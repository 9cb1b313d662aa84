package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import com.htc.vr.MotionTracking
import com.htc.vr.component.IVRHmd
import com.htc.vr.core.Logger
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.fbs.RawMotionTracking
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

/**
 * Instance this class via [VRHmdManager].
 */
class VRHmd internal constructor(
  // VRHmd.close will call mReleaseService after acquired IHmd.
  private val mService: IVRHmd,
  private val mReleaseService: () -> Unit
) : AutoCloseable {

  private var mReader: LockFreeRingBuffer.Reader? = null
  private var mSharedMemory: SharedMemory? = null
  private var mSnapshot: ByteBuffer? = null
  private var mStarted = false
  private val mRawMotionTracking = RawMotionTracking()
  private val mToken = Binder()
  /**
   * Begins completed, so nothing waits on it before start(). start() swaps in a pending one and
   * close() completes it.
   */
  private var stopped = CompletableFuture<Unit>().apply { complete(Unit) }

  /**
   * Start HMD tracking. Invoke VRHmd.stop to stop it.
   */
  fun start(): Boolean {
    Logger.i("[VRHmd] start")

    // A second start() without stop() throws IllegalStateException.
    check(!mStarted)
    return try {
      val sharedMemory: Bundle = mService.sharedMemory

      mSharedMemory = SharedMemory.from(sharedMemory)
      val buffer = mSharedMemory?.mapReadOnly()?.let { SharedBuffer.parse(it) }
      // If mapping or parsing yields null, this throws. The catch below then cleans up and returns
      // false.
      val ringBuffer = buffer?.let { LockFreeRingBuffer.parse(it.section(0)) }!!
      mReader = ringBuffer.Reader()
      // Holds one ring element.
      mSnapshot = ringBuffer?.let { ByteBuffer.allocateDirect(it.elementSize) }

      stopped = CompletableFuture<Unit>()

      // To ensure the rollback operation is correct,
      // We do this last before returning.
      val ret = mService.start(mToken)
      // Set only after the remote start returns. A throw leaves the object unstarted, so start()
      // can be tried again.
      mStarted = true
      // Even if the service returns false, the object counts as started and needs stop() before
      // another start().
      ret
    } catch (ex: Exception) {
      Logger.w("[VRHmd] $ex")
      ex.printStackTrace()
      this.cleanup()
      return false
    }
  }

  private fun cleanup() {
    mSnapshot = null

    mSharedMemory?.close()
    mSharedMemory = null
  }

  /**
   * Stop HMD tracking.
   */
  fun stop() {
    Logger.i("[VRHmd] stop")

    check(mStarted)
    try {
      // A dead remote is only logged. Local cleanup still runs, so the object can be started
      // again.
      mService.stop(mToken)
    } catch (ex: RemoteException) {
      Logger.w("[VRHmd] $ex")
      ex.printStackTrace()
    }
    cleanup()
    mStarted = false
  }

  /**
   * Get raw motion tracking data from HMD.
   * They must be transformed before using.
   */
  fun getRawMotionTracking(rawMotionTracking: RawMotionTracking): Boolean {
    check(mStarted)
    if (mSnapshot == null || mReader == null) {
      // Has been stopped.
      return false
    }

    val ret: Boolean
    try {
      // Copies the latest element into the snapshot and parses it into the caller's object.
      // `stopped` is passed as the end signal that close() completes.
      ret = mReader!!.tryReadLastUntil(stopped) { byteBuffer ->
        RawMotionTracking.getRootAsRawMotionTracking(mSnapshot!!.apply { clear(); put(byteBuffer); flip() }, rawMotionTracking)
      }
    } catch (ex: Exception) {
      Logger.w("[VRHmd] $ex")
      ex.printStackTrace()
      return false
    }
    return ret
  }

  /**
   * Get motion tracking data from HMD.
   */
  fun getMotionTracking(motionTracking: MotionTracking): Boolean {
    // Every call reuses this one raw object, so concurrent calls on one VRHmd overwrite each
    // other's data.
    val got = getRawMotionTracking(mRawMotionTracking)
    if (!got) return false

    try {
      mRawMotionTracking.convertTo(motionTracking)
    } catch (ex: Exception) {
      Logger.w("[VRHmd] $ex")
      ex.printStackTrace()
      return false
    }

    return true
  }

  /**
   * Invoke VRHmd.close to release HMD.
   */
  override fun close() {
    // Completed before release so readers see the stop signal first.
    stopped.complete(Unit)
    if (mStarted) stop()

    mReleaseService()
  }
}
