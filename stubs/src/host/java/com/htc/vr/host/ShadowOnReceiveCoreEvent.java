// Stand-in for the VR runtime's natives OnReceiveCoreEvent.nativeInit/nativeQuit (Robolectric shadow): the runtime keeps each receiver and delivers its device events to it.
package com.htc.vr.host;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.OnReceiveCoreEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(OnReceiveCoreEvent.class)
public class ShadowOnReceiveCoreEvent {
    private static final LinkedHashMap<Long, OnReceiveCoreEvent> sReceivers = new LinkedHashMap<>();
    private static long sNextHandle = 1;

    @RealObject
    private OnReceiveCoreEvent mReceiver;

    /**
     * The runtime sends a device event (100 attach, 101 detach, 102 update, 108 role change) to
     * every receiver it holds.
     */
    public static void deviceEvent(int code, DeviceInformation device) {
        for (OnReceiveCoreEvent receiver : new ArrayList<>(sReceivers.values())) {
            ReflectionHelpers.callInstanceMethod(receiver, "onDeviceEvent",
                    ClassParameter.from(int.class, code), ClassParameter.from(DeviceInformation.class, device));
        }
    }

    public static void reset() {
        sReceivers.clear();
    }

    @Implementation
    protected long nativeInit() {
        long handle = sNextHandle++;
        sReceivers.put(handle, mReceiver);
        return handle;
    }

    @Implementation
    protected void nativeQuit(long ptr) {
        sReceivers.remove(ptr);
    }
}
