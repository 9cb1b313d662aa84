/*
 * Wraps a native ring buffer of fixed-size slots held in a ByteBuffer, built via Builder or
 * attached via parse, and driven through a native handle. Writers bracket each slot write with
 * beginWrite and endWrite. Readers read the slot from beginRead, then ask checkRead whether that
 * data is valid. Each Writer and Reader keeps its own State and its own payload view; native code
 * reaches the State's sequence through the field ID registered at class load.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ext.nativeOrder
import java.nio.ByteBuffer
import java.util.concurrent.Future

class LockFreeRingBuffer private constructor(private val mHandle: Long, internal val backend: ByteBuffer) {
    companion object {
        // Registers the field ID of State.sequence with native code.
        init {
            // The library must be loaded before the registration calls below, which are external.
            System.loadLibrary("vrcore_component")
            nInit()
            nInitState(JniHelper.getFieldID(State::sequence))
        }

        fun parse(backend: ByteBuffer): LockFreeRingBuffer? {
            // A zero handle means native code could not parse the buffer, and that is reported as
            // null.
            val handle = nParse(backend)
            if (handle == 0L) return null

            return LockFreeRingBuffer(handle, backend)
        }

        @JvmStatic private external fun nInit()
        @JvmStatic private external fun nInitState(fidSequence: Long)

        @JvmStatic private external fun nCalculateSize(elementCount: Int, elementSize: Int): Int
        @JvmStatic private external fun nCreate(backend: ByteBuffer, elementCount: Int, elementSize: Int): Long
        @JvmStatic private external fun nParse(backend: ByteBuffer): Long
    }

    class Builder(elementCount: Int, elementSize: Int) : SharedBuffer.SectionBuilder {
        /**
         * Computed once at construction, giving the byte count this section needs.
         */
        override val size = nCalculateSize(elementCount, elementSize)

        override fun build(backend: ByteBuffer) = nCreate(backend, elementCount, elementSize).let {
            // Fails with IllegalStateException if native creation returns a zero handle.
            check(it != 0L)
            LockFreeRingBuffer(it, backend)
        }

        private val elementCount = elementCount
        private val elementSize = elementSize
    }

    data class State(internal var sequence: Int = 0)

    inner class Writer {
        private val mState = State()
        private val mPayload = payload(readOnly = false)

        fun write(writeBlock: (ByteBuffer) -> (Unit)) {
            val index = beginWrite(mState)
            writeBlock(element(index, mPayload))
            endWrite(mState)
        }
    }

    inner class Reader {
        private val mState = State()
        private val mPayload = payload(readOnly = true)

        /**
         * The block runs before validation, so when false is returned the caller must discard
         * whatever it read.
         */
        fun tryReadLast(readBlock: (ByteBuffer) -> (Unit)): Boolean {
            val index = beginRead(mState)
            readBlock(element(index, mPayload))
            return checkRead(mState)
        }

        fun tryReadLast(count: Int, readBlock: (Sequence<ByteBuffer>) -> (Unit)): Boolean {
            // At most elementCount minus one slots can be read, for example 7 for an 8-slot
            // buffer.
            require(count < elementCount)
            val end = beginRead(mState)
            // Walks indices downward from the newest, lazily. Every yielded buffer is the same
            // mPayload repositioned, so an earlier one moves when the next is taken.
            readBlock(generateSequence(end) { it - 1 }.take(count).map { element(it, mPayload) } )
            // Validates the inclusive range actually read; for example, end 10 and count 3 checks
            // 8 to 10.
            return checkRead(mState, end - count + 1, end)
        }

        fun tryReadLastUntil(terminate: Future<Unit>, readBlock: (ByteBuffer) -> (Unit)): Boolean {
            // Always makes at least one attempt, even if terminate is already done.
            do {
                if (tryReadLast(readBlock)) return true
            } while (!terminate.isDone)
            return false
        }

        fun tryReadLastUntil(terminate: Future<Unit>, count: Int, readBlock: (Sequence<ByteBuffer>) -> (Unit)): Boolean {
            do {
                if (tryReadLast(count, readBlock)) return true
            } while (!terminate.isDone)
            return false
        }
    }

    // region Misc
    private val mPayload = nGetPayload(mHandle).nativeOrder()
    val elementCount = nGetElementCount(mHandle)
    val elementSize = nGetElementSize(mHandle)

    /**
     * The view shares content but has its own position and limit. Byte order is reapplied because
     * duplicates start big-endian, and clear() exposes the whole payload.
     */
    fun payload(readOnly: Boolean = false) = (if (readOnly) mPayload.asReadOnlyBuffer() else mPayload.duplicate()).nativeOrder().apply { clear() }
    fun element(index: Int) = element(index, payload(readOnly = false))
    /**
     * Mutates and returns the given buffer: with elementSize 16 and circular index 3, position
     * becomes 48 and limit 64.
     */
    fun element(index: Int, payload: ByteBuffer) = payload.apply {
        clear()
        position(circularIndex(index) * elementSize)
        limit(position() + elementSize)
    }
    fun circularIndex(index: Int) = nGetCircularIndex(mHandle, index)
    fun beginWrite(state: State) = nBeginWrite(mHandle, state)
    fun endWrite(state: State) = nEndWrite(mHandle, state)
    fun beginRead(state: State) = nBeginRead(mHandle, state)
    fun checkRead(state: State) = nCheckRead(mHandle, state)
    fun checkRead(state: State, beginIndex: Int, endIndex: Int) = nCheckReadRange(mHandle, state, beginIndex, endIndex)

    fun dump() = nDump(mHandle)

    /**
     * Releases the native handle when this object is collected.
     */
    protected fun finalize() = nDestroy(mHandle)

    private external fun nGetElementCount(handle: Long): Int
    private external fun nGetElementSize(handle: Long): Int
    private external fun nGetPayload(handle: Long): ByteBuffer
    private external fun nGetCircularIndex(handle: Long, index: Int): Int
    private external fun nBeginWrite(handle: Long, state: Any): Int
    private external fun nEndWrite(handle: Long, state: Any)
    private external fun nBeginRead(handle: Long, state: Any): Int
    private external fun nCheckRead(handle: Long, state: Any): Boolean
    private external fun nCheckReadRange(handle: Long, state: Any, begin: Int, end: Int): Boolean
    private external fun nDestroy(handle: Long)
    private external fun nDump(handle: Long)
    // endregion
}
