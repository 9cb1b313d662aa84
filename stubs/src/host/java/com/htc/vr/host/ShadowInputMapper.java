// Stand-in for the VR runtime's natives InputMapper.nativeSet/nativeClear (Robolectric shadow): holds the input mapping the runtime applies per device type.
package com.htc.vr.host;

import com.htc.vr.core.InputAttribute;
import java.util.HashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.htc.vr.core.InputMapper.class)
public class ShadowInputMapper {
    private static final HashMap<Integer, InputAttribute[][]> sMappings = new HashMap<>();

    /**
     * The rows {device input, requested input} the runtime applies to the device type, or null
     * when it has none.
     */
    public static InputAttribute[][] getMapping(int deviceType) {
        return sMappings.get(deviceType);
    }

    public static void reset() {
        sMappings.clear();
    }

    @Implementation
    protected static void nativeSet(int deviceType, InputAttribute[][] mapping) {
        InputAttribute[][] rows = new InputAttribute[mapping.length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = mapping[i].clone();
        }
        sMappings.put(deviceType, rows);
    }

    @Implementation
    protected static void nativeClear(int deviceType) {
        sMappings.remove(deviceType);
    }
}
