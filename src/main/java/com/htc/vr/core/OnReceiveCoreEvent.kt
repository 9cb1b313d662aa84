/*
 * Holds a native handle that is created at construction and released at finalization, and
 * dispatches device and core events to registered listeners. Device events carry a
 * DeviceInformation and are routed by code to the attach, detach or update callback. A core event
 * reaches onEvent with its code only.
 */
package com.htc.vr.core

import android.util.Log
import java.util.HashSet

class OnReceiveCoreEvent {

    public interface Listener {
        fun onDeviceAttach(device: DeviceInformation)

        fun onDeviceDeattach(device: DeviceInformation)

        fun onDeviceUpdate(device: DeviceInformation)

        fun onEvent (event: Int)
    }

    /**
     * Registering the same listener twice keeps a single entry, and the order of calls is not
     * defined.
     */
    private val mEventListener = HashSet<Listener>()
    private val ptr: Long

    private external fun nativeInit(): Long

    private external fun nativeQuit(ptr: Long)

    init {
        ptr = nativeInit()
        Log.i("", "ptr: " + ptr)

    }

    protected fun finalize() {
        nativeQuit(ptr)
    }

    fun registerEventListener(listener: Listener) {
        mEventListener.add(listener)
    }

    fun unregisterEventListener(listener: Listener) {
        mEventListener.remove(listener)
    }

    // Device event codes: 100 attach, 101 detach, 102 update; 108 is forwarded as a core event
    private fun onDeviceEvent(event_code: Int, device_info: DeviceInformation) {
        // Codes other than the four listed are dropped silently. For 108, the device argument is
        // not passed on.
        when (event_code) {
            100 -> for (l in mEventListener) {
                l.onDeviceAttach(device_info)
            }
            101 -> for (l in mEventListener) {
                l.onDeviceDeattach(device_info)
            }

            102 -> for (l in mEventListener) {
                l.onDeviceUpdate(device_info)
            }

            108 -> onReceiveCoreEvent(event_code)
        }
    }

    private fun createDeviceInfo(dev_id: Int, dev_role: Int, button_bits: Int,
                                 touch_bits: Int, trigger_bits: Int): DeviceInformation {
        return DeviceInformation(dev_id, dev_role, button_bits, touch_bits, trigger_bits)
    }

    private fun onReceiveCoreEvent(event_code: Int) {
        for (l in mEventListener) {
            l.onEvent(event_code)
        }
    }

    /**
     * Only logs the payload size; the bytes themselves are never read.
     */
    private fun onReceiveCoreEvent(eventData: ByteArray) {
        Log.d("VRCORE", "byte size:" + eventData.size)
    }

}
