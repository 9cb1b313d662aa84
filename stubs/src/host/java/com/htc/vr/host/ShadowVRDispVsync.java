// Stand-in for the VR runtime's vsync natives of VRDispVsync (Robolectric shadow): keeps the refresh rate and thread it is given and the frame times it is fed.
package com.htc.vr.host;

import com.htc.vr.sdk.VRDispVsync;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VRDispVsync.class, isInAndroidSdk = false)
public class ShadowVRDispVsync {
    /** The display refresh rate the runtime paces by; 0 when not initialised or shut down. */
    public static volatile float refreshRate;
    /** The thread that feeds the vsync, as given to the runtime. */
    public static volatile int threadId;
    /**
     * The first frames fed, in order. Under Robolectric a frame's vsync comes at once, so a running
     * vsync thread feeds thousands a second: only the first MAX_FRAMES are kept.
     */
    private static final int MAX_FRAMES = 1000;
    public static final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());

    public static class Frame {
        public final double time;
        public final long count;
        public final Thread thread;

        Frame(double time, long count, Thread thread) {
            this.time = time;
            this.count = count;
            this.thread = thread;
        }
    }

    @Implementation
    protected void initNative(float rate) {
        refreshRate = rate;
    }

    @Implementation
    protected void shutdownNative() {
        refreshRate = 0f;
    }

    /** False while the runtime is not initialised or is shut down. */
    @Implementation
    protected boolean setVsyncTimer(double targetTime, long invocationCount) {
        if (frames.size() < MAX_FRAMES) {
            frames.add(new Frame(targetTime, invocationCount, Thread.currentThread()));
        }
        return refreshRate != 0f;
    }

    @Implementation
    protected void setVsyncThreadId(int id) {
        threadId = id;
    }

    /** Tests call this first: Robolectric does not reset shadows given in robolectric.properties. */
    public static void reset() {
        refreshRate = 0f;
        threadId = 0;
        frames.clear();
    }
}
