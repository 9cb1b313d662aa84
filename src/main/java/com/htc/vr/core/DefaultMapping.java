/*
 * Assigns a device's input ids to an app's input requests in two passes, reading each input's
 * abilities through DeviceInformation.getCapability and its axis-type map. The map it builds is
 * keyed by device input, so one input serves at most one request.
 */
package com.htc.vr.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The mapping rule NopInputMapper applies: each requested input goes to a device input that has
 * every capability the request asks for (and its axis type, when one is asked).
 */
public class DefaultMapping {
    private static final int INPUT_COUNT = 32;

    /**
     * Returns device input id -> requested input. A request whose own input fits takes it; the
     * rest take the lowest free input that fits; a request nothing fits is left out.
     */
    public HashMap<Integer, InputAttribute> setup(DeviceInformation device, InputAttribute[] request) {
        HashMap<Integer, InputAttribute> mapping = new HashMap<>();
        List<InputAttribute> pending = new ArrayList<>();
        for (InputAttribute wanted : request) {
            if (wanted == null) {
                continue;
            }
            // First pass: a request claims its own id when that id is free and fits. A second
            // request with the same id waits for the second pass, and so does an id past 31, whose
            // capability reads 0.
            if (!mapping.containsKey(wanted.getId()) && fits(device, wanted.getId(), wanted)) {
                mapping.put(wanted.getId(), wanted);
            } else {
                pending.add(wanted);
            }
        }
        for (InputAttribute wanted : pending) {
            for (int input = 0; input < INPUT_COUNT; input++) {
                if (!mapping.containsKey(input) && fits(device, input, wanted)) {
                    mapping.put(input, wanted);
                    break;
                }
            }
        }
        return mapping;
    }

    private boolean fits(DeviceInformation device, int input, InputAttribute wanted) {
        int capability = device.getCapability(input);
        // Example: device capability 3 (button and touch) fits a request for 1 or 3 but not 4; a
        // request for 0 fits any input the device has.
        if (capability == 0 || (capability & wanted.getCapability()) != wanted.getCapability()) {
            return false;
        }
        Integer axisType = device.getAxisType().get(input);
        return wanted.getAxisType() == 0 || (axisType != null && axisType == wanted.getAxisType());
    }
}
