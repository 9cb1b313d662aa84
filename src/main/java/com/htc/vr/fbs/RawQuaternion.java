package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

/**
 * FlatBuffers struct accessor: x, y, z, w floats, 16 bytes aligned to 4.
 */
public final class RawQuaternion extends Struct {
    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public RawQuaternion __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public float x() {
        return bb.getFloat(bb_pos + 0);
    }

    public float y() {
        return bb.getFloat(bb_pos + 4);
    }

    public float z() {
        return bb.getFloat(bb_pos + 8);
    }

    public float w() {
        return bb.getFloat(bb_pos + 12);
    }

    public static int createRawQuaternion(FlatBufferBuilder builder, float x, float y, float z, float w) {
        // The builder writes back to front, so w goes first to land at offset 12, and x last at
        // offset 0.
        builder.prep(4, 16);
        builder.putFloat(w);
        builder.putFloat(z);
        builder.putFloat(y);
        builder.putFloat(x);
        return builder.offset();
    }
}
