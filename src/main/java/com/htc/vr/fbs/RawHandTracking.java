/*
 * Reads and writes, without copying, a FlatBuffers table holding two hand sub-tables and a 64-bit
 * timestamp in a little-endian ByteBuffer. Accessors look each field up through the table's vtable
 * at read time. Building follows the library's order: start, add the fields, end, then use the
 * returned offset.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table accessor: the right (field 0) and left (field 1) RawHand tables and a
 * timestamp (field 2).
 */
public final class RawHandTracking extends Table {
    public static RawHandTracking getRootAsRawHandTracking(ByteBuffer _bb) {
        return getRootAsRawHandTracking(_bb, new RawHandTracking());
    }

    public static RawHandTracking getRootAsRawHandTracking(ByteBuffer _bb, RawHandTracking obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The 4 bytes at the buffer's position hold the root table's offset relative to that
        // position. Example: position 0 holding 12 puts the table at 12.
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public RawHandTracking __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public RawHand right() {
        return right(new RawHand());
    }

    public RawHand right(RawHand obj) {
        // Vtable slot 4 is field 0. __offset returns 0 when the field was never written, and the
        // sub-table is then null; timestamp likewise reads 0.
        int o = __offset(4);
        return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null;
    }

    public RawHand left() {
        return left(new RawHand());
    }

    public RawHand left(RawHand obj) {
        int o = __offset(6);
        return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null;
    }

    public long timestamp() {
        int o = __offset(8);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public static void startRawHandTracking(FlatBufferBuilder builder) {
        builder.startObject(3);
    }

    public static void addRight(FlatBufferBuilder builder, int rightOffset) {
        builder.addOffset(0, rightOffset, 0);
    }

    public static void addLeft(FlatBufferBuilder builder, int leftOffset) {
        builder.addOffset(1, leftOffset, 0);
    }

    public static void addTimestamp(FlatBufferBuilder builder, long timestamp) {
        builder.addLong(2, timestamp, 0L);
    }

    public static int endRawHandTracking(FlatBufferBuilder builder) {
        return builder.endObject();
    }
}
