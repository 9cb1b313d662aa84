/*
 * Reads and writes a FlatBuffers table of six fixed-size structs plus a 64-bit timestamp, directly
 * in a little-endian ByteBuffer: one RawQuaternion and five RawVector3. The accessors without an
 * argument allocate a new struct view on every call; the overloads taking obj re-point it instead.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table accessor: six inline structs (fields 0 to 5) and a timestamp (field 6).
 */
public final class RawMotionTracking extends Table {
    public static RawMotionTracking getRootAsRawMotionTracking(ByteBuffer _bb) {
        return getRootAsRawMotionTracking(_bb, new RawMotionTracking());
    }

    public static RawMotionTracking getRootAsRawMotionTracking(ByteBuffer _bb, RawMotionTracking obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // Sets little-endian before reading, because FlatBuffers data is little-endian whatever
        // order the ByteBuffer had; this changes the caller's buffer order too.
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public RawMotionTracking __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public RawVector3 position() {
        return position(new RawVector3());
    }

    public RawVector3 position(RawVector3 obj) {
        // Vtable slot = 4 + 2 × field index, so position is 4 and timestamp, field 6, is 16; a 0
        // back means absent, giving null.
        int o = __offset(4);
        // Structs sit inline in the table, so the view starts at o + bb_pos itself;
        // RawHandTracking's sub-tables instead follow a stored offset through __indirect.
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawQuaternion orientation() {
        return orientation(new RawQuaternion());
    }

    public RawQuaternion orientation(RawQuaternion obj) {
        int o = __offset(6);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 linearVelocity() {
        return linearVelocity(new RawVector3());
    }

    public RawVector3 linearVelocity(RawVector3 obj) {
        int o = __offset(8);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 angularVelocity() {
        return angularVelocity(new RawVector3());
    }

    public RawVector3 angularVelocity(RawVector3 obj) {
        int o = __offset(10);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 linearAcceleration() {
        return linearAcceleration(new RawVector3());
    }

    public RawVector3 linearAcceleration(RawVector3 obj) {
        int o = __offset(12);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 angularAcceleration() {
        return angularAcceleration(new RawVector3());
    }

    public RawVector3 angularAcceleration(RawVector3 obj) {
        int o = __offset(14);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public long timestamp() {
        int o = __offset(16);
        // An absent timestamp reads 0, the same default that addTimestamp leaves out of the
        // buffer.
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public static void startRawMotionTracking(FlatBufferBuilder builder) {
        // Seven slots, one per field index 0 to 6. The add calls belong between this and
        // endRawMotionTracking, and each struct has to be created with createRawVector3 or
        // createRawQuaternion just before its add, because the library writes structs inline.
        builder.startObject(7);
    }

    public static void addPosition(FlatBufferBuilder builder, int positionOffset) {
        builder.addStruct(0, positionOffset, 0);
    }

    public static void addOrientation(FlatBufferBuilder builder, int orientationOffset) {
        builder.addStruct(1, orientationOffset, 0);
    }

    public static void addLinearVelocity(FlatBufferBuilder builder, int linearVelocityOffset) {
        builder.addStruct(2, linearVelocityOffset, 0);
    }

    public static void addAngularVelocity(FlatBufferBuilder builder, int angularVelocityOffset) {
        builder.addStruct(3, angularVelocityOffset, 0);
    }

    public static void addLinearAcceleration(FlatBufferBuilder builder, int linearAccelerationOffset) {
        builder.addStruct(4, linearAccelerationOffset, 0);
    }

    public static void addAngularAcceleration(FlatBufferBuilder builder, int angularAccelerationOffset) {
        builder.addStruct(5, angularAccelerationOffset, 0);
    }

    public static void addTimestamp(FlatBufferBuilder builder, long timestamp) {
        builder.addLong(6, timestamp, 0L);
    }

    public static int endRawMotionTracking(FlatBufferBuilder builder) {
        return builder.endObject();
    }
}
