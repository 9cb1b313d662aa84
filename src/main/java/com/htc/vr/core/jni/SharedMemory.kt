/*
 * Holds a native shared-memory handle, either created with a size and optional name or adopted
 * from a file descriptor, and maps it into a ByteBuffer on demand. toBundle packs the size and
 * descriptor under the keys "size" and "fd", and from reads those same keys back to rebuild an
 * instance. close releases the native handle at most once.
 */
package com.htc.vr.core.jni

import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer

class SharedMemory private constructor(private val mHandle: Long) : AutoCloseable {

    val size = nGetSize(mHandle)

    private lateinit var mByteBuffer: ByteBuffer

    private var mClosed: Boolean = false

    private var mMapped: Boolean = false

    /**
     * The first map call fixes the mode: after mapReadOnly, mapReadWrite returns the same
     * read-only buffer, and the reverse also holds.
     */
    fun mapReadWrite(): ByteBuffer {
        if(!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, false)
        }
        return mByteBuffer
    }

    fun mapReadOnly(): ByteBuffer {
        if(!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, true)
        }
        return mByteBuffer
    }

    override fun close() {
        // Repeated close calls return early, so nDestroy runs at most once per instance.
        if (mClosed) return
        mClosed = true
        nDestroy(mHandle)
    }

    fun toBundle(): Bundle {
        val bundle = Bundle()
        val size = nGetSize(mHandle)
        check(size > 0)
        val fd = nGetFd(mHandle)
        // A descriptor of 0 or below is rejected, as a non-positive size is.
        check(fd > 0)
        bundle.run {
            putLong("size", size)
            putParcelable("fd", ParcelFileDescriptor.fromFd(fd))
        }
        return bundle
    }

    companion object {
        init {
            System.loadLibrary("vrcore_component")
        }

        fun create(size: Long, name: String? = null): SharedMemory {
            require(size > 0)
            val handle = nCreate(size, name)
            if (handle == 0L)
                throw RuntimeException("failed to create shared memory, size=$size, name=$name")
            return SharedMemory(handle)
        }

        fun from(bundle: Bundle): SharedMemory {
            val size = bundle.getLong("size")
            check(size > 0)
            val descriptor = bundle.getParcelable<ParcelFileDescriptor>("fd") as ParcelFileDescriptor
            // detachFd takes the raw descriptor out of the ParcelFileDescriptor, so closing that
            // wrapper no longer closes the fd that nAdopt receives.
            val handle = nAdopt(descriptor.detachFd(), size)
            if (handle == 0L)
                throw RuntimeException("failed to create shared memory, size=$size")
            return SharedMemory(handle)
        }

        @JvmStatic
        private external fun nCreate(size: Long, name: String?): Long

        @JvmStatic
        private external fun nAdopt(fd: Int, size: Long): Long

    }

    private external fun nDestroy(handle: Long)

    private external fun nMap(handle: Long, readOnly: Boolean): ByteBuffer

    private external fun nGetFd(handle: Long): Int

    private external fun nGetSize(handle: Long): Long

}
