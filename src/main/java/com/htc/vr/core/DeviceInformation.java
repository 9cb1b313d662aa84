/*
 * Keeps one device's identity and three masks in which bit i marks input i as a button, a touch
 * surface or an analog control. getCapability folds those bits into one small code per input, and
 * DefaultMapping matches requests against that code and the axis-type map.
 */
package com.htc.vr.core;

import java.util.HashMap;

/**
 * A device as the runtime reports it: id, type (hand role) and, per input id, a bit in the
 * button, touch and analog masks.
 */
public class DeviceInformation {
    /**
     * Each capability is its own bit, so they combine by OR; DefaultMapping tests a request's
     * capability as a subset of this combination.
     */
    private static final int CAPABILITY_BUTTON = 1;
    private static final int CAPABILITY_TOUCH = 2;
    private static final int CAPABILITY_ANALOG = 4;

    private final int mId;
    private final int mType;
    private final int mButton;
    private final int mTouch;
    private final int mAnalog;
    private final HashMap<Integer, Integer> mAxisType = new HashMap<>();

    public DeviceInformation(int id, int type, int button, int touch, int analog) {
        mId = id;
        mType = type;
        mButton = button;
        mTouch = touch;
        mAnalog = analog;
    }

    /**
     * Copies the axis types too, so later changes to either map stay apart.
     */
    public DeviceInformation(DeviceInformation other) {
        this(other.mId, other.mType, other.mButton, other.mTouch, other.mAnalog);
        mAxisType.putAll(other.mAxisType);
    }

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getAnalog() {
        return mAnalog;
    }

    /**
     * Axis type by input id, filled by its user.
     */
    public HashMap<Integer, Integer> getAxisType() {
        // Returns the live map, not a copy, so entries put through it change this device.
        return mAxisType;
    }

    /**
     * The CAPABILITY_* bits the device has for the input; 0 when it lacks the input.
     */
    public int getCapability(int inputId) {
        // Example: button 0x5, touch 0x4 and analog 0 give input 2 the value 3 (button and touch),
        // input 0 the value 1 and input 1 zero.
        int capability = 0;
        if (Utils.getValueBoolean(mButton, inputId)) {
            capability |= CAPABILITY_BUTTON;
        }
        if (Utils.getValueBoolean(mTouch, inputId)) {
            capability |= CAPABILITY_TOUCH;
        }
        if (Utils.getValueBoolean(mAnalog, inputId)) {
            capability |= CAPABILITY_ANALOG;
        }
        return capability;
    }

    @Override
    public String toString() {
        return "DeviceInformation{id=" + mId + ", type=" + mType + ", button=0x" + Integer.toHexString(mButton)
                + ", touch=0x" + Integer.toHexString(mTouch) + ", analog=0x" + Integer.toHexString(mAnalog)
                + ", axisType=" + mAxisType + "}";
    }
}
