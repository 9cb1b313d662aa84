// Stand-in for the VR runtime's natives of ComponentBridge (Robolectric shadow): the runtime holds the hand modules and the profile it is handed, keeps the gesture states and the events pushed to it.
package com.htc.vr.host;

import com.htc.vr.DevProfile;
import com.htc.vr.HandGestureState;
import com.htc.vr.core.IComponentClient;
import com.htc.vr.sdk.ComponentBridge;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ComponentBridge.class)
public class ShadowComponentBridge {
    /** What the runtime holds (hand modules, profiles) by the handle it gave for it. */
    public static final Map<Long, Object> held = new ConcurrentHashMap<>();
    public static final List<HandGestureState> gestureStates = new CopyOnWriteArrayList<>();
    public static final List<Integer> events = new CopyOnWriteArrayList<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /** Tests start with a runtime that holds nothing (Robolectric resets only its own shadows). */
    public static void reset() {
        held.clear();
        gestureStates.clear();
        events.clear();
    }

    private static long hold(Object value) {
        long handle = sNextHandle.getAndIncrement();
        held.put(handle, value);
        return handle;
    }

    @Implementation
    protected long nativeSetHandTracking(IComponentClient module) {
        return hold(module);
    }

    @Implementation
    protected void nativeFreeHandTracking(long ptr) {
        held.remove(ptr);
    }

    @Implementation
    protected long nativeSetHandGesture(IComponentClient module) {
        return hold(module);
    }

    @Implementation
    protected void nativeFreeHandGesture(long ptr) {
        held.remove(ptr);
    }

    @Implementation
    protected void nativeSetHandGestureState(HandGestureState state) {
        gestureStates.add(state);
    }

    @Implementation
    protected long nativeSetProfile(DevProfile values) {
        return hold(values);
    }

    @Implementation
    protected void nativeFreeProfile(long ptr) {
        held.remove(ptr);
    }

    @Implementation
    protected static void nativePushEvent(int event, long timestamp) {
        events.add(event);
    }
}
