/*
 * Gives a view over a 16-byte struct whose first 12 bytes hold x, y and z as floats at offsets 0,
 * 4 and 8. RawMotionTracking reads five of these inline. createRawVector3 returns the builder
 * offset, which must go into the table at once.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

/**
 * FlatBuffers struct accessor: x, y, z floats, padded to 16 bytes and aligned to 8, the element
 * layout RawHand's bones vector uses.
 */
public final class RawVector3 extends Struct {
    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public RawVector3 __assign(int _i, ByteBuffer _bb) {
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

    public static int createRawVector3(FlatBufferBuilder builder, float x, float y, float z) {
        // Written back to front: the trailing 4 bytes of padding first.
        builder.prep(8, 16);
        builder.pad(4);
        builder.putFloat(z);
        builder.putFloat(y);
        builder.putFloat(x);
        // The returned offset marks x, the start of the struct.
        return builder.offset();
    }
}
