package com.htc.vr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

/**
 * Provide display vsync (vertical sync) frame notification.
 */
public class VRDispVsync implements Choreographer.FrameCallback {
    private static final String TAG = "VRDispVsync";
    private Context mCtx = null;
    private long mInvocationCount = 0;
    private float mRefreshRate = 0.0f;
    private long mLastFrameTimeNanos = 0;
    /**
     * Used until two frames have been seen. 1.67E07 ns is about 16.7 ms, one 60 Hz frame.
     */
    private float mVsyncCycleTimeNanos = 1.67E07f; // default: about 60HZ
    private long appVsyncOffset = 0;
    public static long MAX_FRAME_COUNT = 10000000L;
    // choreographer runs on this thread
    private Handler vsyncHandler;
    private HandlerThread vsyncThread;

    @Override
    public void doFrame(long frameTimeNanos) {
        // The first frame has no earlier timestamp to measure from. After that the cycle is the
        // gap between frames, for example about 11.1 ms at 90 Hz.
        if (mLastFrameTimeNanos != 0) {
            mVsyncCycleTimeNanos = frameTimeNanos - mLastFrameTimeNanos;
        }
        mLastFrameTimeNanos = frameTimeNanos;

        // The counter wraps from MAX_FRAME_COUNT back to 1, so once frames have arrived it is
        // never 0.
        mInvocationCount = (mInvocationCount + 1 <= MAX_FRAME_COUNT) ?
                (mInvocationCount + 1) : 1;
        //schedule to continue choregraphy
        Choreographer.getInstance().postFrameCallback(this);
        //submit vsync data to compositor
        setVsyncTimer(frameTimeNanos - appVsyncOffset, mInvocationCount);
    }

    /**
     * Returns 0 when no WindowManager or Display is available.
     */
    private long getAppVsyncOffset() {
        WindowManager wm = (WindowManager) mCtx
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            Log.w(TAG, "getAppVsyncOffset() WindowManager is null. ");
            return 0;
        }

        Display disp = wm.getDefaultDisplay();
        if (disp == null) {
            Log.w(TAG, "getAppVsyncOffset() disp is null. ");
            return 0;
        }

        return disp.getAppVsyncOffsetNanos();

    }

    /**
     * Constructs the vsync notifier.
     * @param ctx A valid Android Context.
     */
    public VRDispVsync(Context ctx) {
        mCtx = ctx;

        Log.d(TAG, "VRDispVsync()");
    }

    /**
     * Initializes the native vsync handling.
     */
    public void init() {
        // Offset and refresh rate must be read before initNative. initNative gets 0.0f when no
        // rate could be found.
        appVsyncOffset = getAppVsyncOffset();

        this.GetDispRefreshRate();
        this.initNative(mRefreshRate);
    }

    /**
     * Cleans and releases the native vsync handling.
     */
    public void clean() {
        shutdownNative();
    }

    /**
     * Stops the invalOnVsync processing.
     */
    public void stopinvalOnVsync() {
        // Choreographer.getInstance is per thread, so the removal is posted to the vsync thread.
        // quitSafely still runs messages already queued, so the removal happens before the looper
        // ends.
        Log.d(TAG, "stopinvalOnVsync() ");
        if (vsyncThread == null || !vsyncThread.isAlive())
            return;
        vsyncHandler.post(new Thread() {
            @Override
            public void run() {
                Choreographer.getInstance().removeFrameCallback(VRDispVsync.this);
                // The first frame after a restart measures no cycle across the stop.
                mLastFrameTimeNanos = 0;
            }
        });
        vsyncThread.quitSafely();
        vsyncThread = null;
    }

    /**
     * Starts the invalOnVsync processing.
     * @return TID of the vsync thread.
     */
    public int startinvalOnVsync() {
        Log.d(TAG, "startinvalOnVsync()");
        // THREAD_PRIORITY_URGENT_DISPLAY is more urgent than the default. doFrame runs on this
        // thread because the first frame callback is posted from it.
        vsyncThread = new HandlerThread("WaveVsync", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        vsyncThread.start();

        vsyncHandler = new Handler(vsyncThread.getLooper());
        vsyncHandler.post(new Thread() {
            @Override
            public void run() {
                Choreographer.getInstance().postFrameCallback(VRDispVsync.this);
            }
        });
        setVsyncThreadId(vsyncThread.getThreadId());
        Log.i(TAG, "vsyncThread tid:" + vsyncThread.getThreadId());
        return vsyncThread.getThreadId();
    }

    /**
     * Gets the refresh rate from display.
     * @return The refresh rate of the display in Hz. If no refresh rate can be found,
     * it returns 0.0f.
     */
    private float GetDispRefreshRate() {
        // Cached once nonzero, so later display rate changes are not read again.
        if (mRefreshRate != 0.0f) //refresh rate already been set
            return mRefreshRate;
        if (mCtx == null) {
            Log.w(TAG, "GetDispRefreshRate() mCtx is null. ");
            return mRefreshRate;
        }
        WindowManager wm = (WindowManager) mCtx
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            Log.w(TAG, "GetDispRefreshRate() WindowManager is null. ");
            return mRefreshRate;
        }

        Display disp = wm.getDefaultDisplay();
        if (disp == null) {
            Log.w(TAG, "GetDispRefreshRate() disp is null. ");
            return mRefreshRate;
        }

        mRefreshRate = disp.getRefreshRate();
        Log.d(TAG, "GetDispRefreshRate() rate: " + mRefreshRate);
        return mRefreshRate;
    }

    /**
     * Nanoseconds to milliseconds, for example 1.67E07 gives 16.7.
     */
    public double getVsyncCycleTime(){
        return mVsyncCycleTimeNanos/1e6;
    }

    public native void initNative(float refrate);

    public native void shutdownNative();

    public native boolean setVsyncTimer(double targetTime, long invocationCount);
    private native void setVsyncThreadId(int id);
}
