/*
 * Wraps a native object that is created in, or parsed from, a caller-supplied ByteBuffer, and
 * exposes a payload region plus write and read steps keyed by a per-caller State. Builder plugs
 * into SharedBuffer.Builder as a section, and parse reopens a backend that is already laid out.
 * Writer wraps each write in beginWrite and endWrite on its own State. Reader wraps each read in
 * beginRead and checkRead, and a read counts only when both return true. The companion's init
 * loads the native library and passes it the field id of State.sequence before any instance
 * exists.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ext.nativeOrder
import java.nio.ByteBuffer
import java.util.concurrent.Future

class LockFreeSingleBuffer private constructor(
        private val mHandle: Long, internal val backend: ByteBuffer
) {
    /**
     * Fetched once at construction. payload() hands out views of it, so each caller gets its own
     * position and limit.
     */
    private val mPayload: ByteBuffer = nGetPayload(mHandle).nativeOrder()

    fun payload(readOnly: Boolean = false): ByteBuffer {
        val buffer = if (readOnly) mPayload.asReadOnlyBuffer() else mPayload.duplicate()
        // clear sets position to 0 and limit to capacity, so every view starts out covering the
        // whole payload.
        return buffer.nativeOrder().apply { clear() }
    }

    fun beginWrite(state: State) {
        nBeginWrite(mHandle, state)
    }

    fun endWrite(state: State) {
        nEndWrite(mHandle, state)
    }

    fun beginRead(state: State): Boolean {
        return nBeginRead(mHandle, state)
    }

    fun checkRead(state: State): Boolean {
        return nCheckRead(mHandle, state)
    }

    fun dump() = nDump(mHandle)

    protected fun finalize() = nDestroy(mHandle)

    class Builder(private val payloadSize: Int) : SharedBuffer.SectionBuilder {

        // Byte size of the whole section as native code computes it for payloadSize, which
        // SharedBuffer reserves for this section; it is not necessarily equal to payloadSize.
        override val size = nCalculateSize(payloadSize)

        override fun build(backend: ByteBuffer): LockFreeSingleBuffer {
            val handle = nCreate(backend, payloadSize)
            // A zero handle means native creation failed, and check throws IllegalStateException.
            check(handle != 0L)
            return LockFreeSingleBuffer(handle, backend)
        }
    }

    companion object {
        init {
            System.loadLibrary("vrcore_component")
            nInit()
            // Native side needs the field id of State.sequence
            nInitState(JniHelper.getFieldID(State::sequence))
        }

        fun parse(backend: ByteBuffer): LockFreeSingleBuffer? {
            val handle = nParse(backend)
            return if (handle != 0L) LockFreeSingleBuffer(handle, backend) else null
        }

        @JvmStatic
        private external fun nInit()

        @JvmStatic
        private external fun nInitState(fidSequence: Long)

        @JvmStatic
        private external fun nCalculateSize(payloadSize: Int): Int

        @JvmStatic
        private external fun nCreate(backend: ByteBuffer, payloadSize: Int): Long

        @JvmStatic
        private external fun nParse(backend: ByteBuffer): Long

    }

    private external fun nDestroy(handle: Long)

    private external fun nGetPayload(handle: Long): ByteBuffer

    private external fun nBeginWrite(handle: Long, state: Any?)

    private external fun nEndWrite(handle: Long, state: Any?)

    private external fun nBeginRead(handle: Long, state: Any?): Boolean

    private external fun nCheckRead(handle: Long, state: Any?): Boolean

    private external fun nDump(handle: Long)

    data class State(internal var sequence: Int = 0)

    inner class Writer {

        // Each Writer and Reader keeps its own State, whose sequence field native code reaches
        // through the field id registered in the companion's init.
        private val mState = State()
        private val mPayload = payload()

        fun write(writeBlock: (ByteBuffer) -> Unit) {
            beginWrite(mState)
            writeBlock(mPayload.apply { clear() })
            endWrite(mState)
        }
    }

    inner class Reader {

        private val mState = State()
        private val mPayload = payload(true)

        fun tryRead(readBlock: (ByteBuffer) -> Unit): Boolean {
            // If beginRead refuses, readBlock never runs. Otherwise the data readBlock saw counts
            // only if checkRead then returns true.
            if (!beginRead(mState)) return false
            readBlock(mPayload.apply { clear() })
            return checkRead(mState)
        }

        // Retries until a consistent read succeeds or terminate is done
        fun tryReadUntil(terminate: Future<Unit>, readBlock: (ByteBuffer) -> Unit): Boolean {
            // The body runs at least once even if terminate is already done. False means that no
            // attempt passed both beginRead and checkRead.
            do {
                if (beginRead(mState)) {
                    readBlock(mPayload.apply { clear() })
                    if (checkRead(mState)) return true
                }
            } while (!terminate.isDone)
            return false
        }
    }

}
