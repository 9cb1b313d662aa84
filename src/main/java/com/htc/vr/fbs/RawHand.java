/*
 * Reads and writes a FlatBuffers table for one hand sample. Orientation, linear velocity and
 * angular velocity are structs stored inline, bones is a vector of 16-byte structs, confidence is
 * a float, and pinch is a separate RawPinch table reached through an offset. Reading needs a
 * buffer and a table position; an absent field returns null, 0 or 0.0. The pinch table and the
 * bones vector must be finished before startRawHand, and the add calls must come between
 * startRawHand and endRawHand.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RawHand extends Table {
    public static RawHand getRootAsRawHand(ByteBuffer _bb) {
        return getRootAsRawHand(_bb, new RawHand());
    }

    public static RawHand getRootAsRawHand(ByteBuffer _bb, RawHand obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The root uoffset at the buffer position, plus that position, gives the table start; the
        // byte order is forced to little-endian because FlatBuffers data is always little-endian.
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
    }

    public RawHand __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public RawQuaternion orientation() {
        return orientation(new RawQuaternion());
    }

    public RawQuaternion orientation(RawQuaternion obj) {
        // Vtable slot = 4 + 2 × field index, so orientation is field 0 at slot 4 and bones is
        // field 3 at slot 10. A result of 0 means the field was not written.
        int o = __offset(4);
        // A struct lives inside the table, so its address is the table position plus the offset,
        // with no indirection; pinch at 348 instead follows __indirect to its own table.
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 linearVel() {
        return linearVel(new RawVector3());
    }

    public RawVector3 linearVel(RawVector3 obj) {
        int o = __offset(6);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 angularVel() {
        return angularVel(new RawVector3());
    }

    public RawVector3 angularVel(RawVector3 obj) {
        int o = __offset(8);
        return o != 0 ? obj.__assign(o + bb_pos, bb) : null;
    }

    public RawVector3 bones(int j) {
        return bones(new RawVector3(), j);
    }

    public RawVector3 bones(RawVector3 obj, int j) {
        int o = __offset(10);
        // Element j starts at vector start + j × 16, and j is not checked against bonesLength.
        return o != 0 ? obj.__assign(__vector(o) + j * 16, bb) : null;
    }

    public int bonesLength() {
        int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

    public float confidence() {
        int o = __offset(12);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public boolean mutateConfidence(float confidence) {
        int o = __offset(12);
        if (o != 0) {
            // Writes only in place: when the field is absent, for example because it was written
            // with its 0.0 default and skipped, nothing changes and the method returns false.
            bb.putFloat(o + bb_pos, confidence);
            return true;
        } else {
            return false;
        }
    }

    public RawPinch pinch() {
        return pinch(new RawPinch());
    }

    public RawPinch pinch(RawPinch obj) {
        int o = __offset(14);
        return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null;
    }

    public static void startRawHand(FlatBufferBuilder builder) {
        // Six fields, indices 0 to 5, matching the slots used by the add methods below.
        builder.startObject(6);
    }

    public static void addOrientation(FlatBufferBuilder builder, int orientationOffset) {
        builder.addStruct(0, orientationOffset, 0);
    }

    public static void addLinearVel(FlatBufferBuilder builder, int linearVelOffset) {
        builder.addStruct(1, linearVelOffset, 0);
    }

    public static void addAngularVel(FlatBufferBuilder builder, int angularVelOffset) {
        builder.addStruct(2, angularVelOffset, 0);
    }

    public static void addBones(FlatBufferBuilder builder, int bonesOffset) {
        builder.addOffset(3, bonesOffset, 0);
    }

    public static void startBonesVector(FlatBufferBuilder builder, int numElems) {
        // Each element is 16 bytes with 8-byte alignment; elements are added in reverse order, and
        // the vector is closed with endVector.
        builder.startVector(16, numElems, 8);
    }

    public static void addConfidence(FlatBufferBuilder builder, float confidence) {
        // A confidence equal to the 0.0 default is left out of the table unless the builder forces
        // defaults.
        builder.addFloat(4, confidence, 0.0);
    }

    public static void addPinch(FlatBufferBuilder builder, int pinchOffset) {
        builder.addOffset(5, pinchOffset, 0);
    }

    public static int endRawHand(FlatBufferBuilder builder) {
        // Returns the table offset, which a parent or finish uses as the root.
        return builder.endObject();
    }
}
