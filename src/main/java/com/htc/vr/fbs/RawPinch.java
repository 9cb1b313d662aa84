/*
 * Reads and writes a FlatBuffers table for a pinch: strength as a float, origin and direction as
 * inline vector structs, and finger as an int. RawHand reaches it through its pinch field, or it
 * can be read as a root; the add calls must run between startRawPinch and endRawPinch.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RawPinch extends Table {
    public static RawPinch getRootAsRawPinch(ByteBuffer _bb) {
        return getRootAsRawPinch(_bb, new RawPinch());
    }

    public static RawPinch getRootAsRawPinch(ByteBuffer _bb, RawPinch obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The root uoffset at the buffer position, plus that position, gives the table start, with
        // little-endian byte order.
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public RawPinch __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public float strength() {
        // Field 0 sits in vtable slot 4; an absent field reads as the 0.0 default.
        int o = __offset(4);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public boolean mutateStrength(float strength) {
        int o = __offset(4);
        if (o != 0) {
            bb.putFloat(o + bb_pos, strength);
            return true;
        } else {
            return false;
        }
    }

    public RawVector3 origin() {
        return origin(new RawVector3());
    }

    public RawVector3 origin(RawVector3 obj) {
        int o = __offset(6);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 direction() {
        return direction(new RawVector3());
    }

    public RawVector3 direction(RawVector3 obj) {
        int o = __offset(8);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public int finger() {
        int o = __offset(10);
        // Field 3 sits in slot 10 (4 + 2 × 3), with a default of 0.
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public boolean mutateFinger(int finger) {
        int o = __offset(10);
        // Fails, returning false, when finger was omitted, for example because it was written as
        // its default 0.
        if (o != 0) {
            bb.putInt(o + bb_pos, finger);
            return true;
        } else {
            return false;
        }
    }

    public static void startRawPinch(FlatBufferBuilder builder) {
        builder.startObject(4);
    }

    public static void addStrength(FlatBufferBuilder builder, float strength) {
        builder.addFloat(0, strength, 0.0);
    }

    public static void addOrigin(FlatBufferBuilder builder, int originOffset) {
        // The origin struct must be written into the builder just before this call, because
        // structs are stored inline.
        builder.addStruct(1, originOffset, 0);
    }

    public static void addDirection(FlatBufferBuilder builder, int directionOffset) {
        builder.addStruct(2, directionOffset, 0);
    }

    public static void addFinger(FlatBufferBuilder builder, int finger) {
        // A finger equal to 0 is skipped unless defaults are forced.
        builder.addInt(3, finger, 0);
    }

    public static int endRawPinch(FlatBufferBuilder builder) {
        return builder.endObject();
    }
}
