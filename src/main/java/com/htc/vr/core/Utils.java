/*
 * Bit test for DeviceInformation's masks; bits outside 0 to 31 read false instead of wrapping.
 */
package com.htc.vr.core;

public class Utils {
    /**
     * Whether bit number bit is set in mask, e.g. (0x30000, 16) is true.
     */
    public static boolean getValueBoolean(int mask, int bit) {
        return bit >= 0 && bit < Integer.SIZE && (mask & (1 << bit)) != 0;
    }
}
