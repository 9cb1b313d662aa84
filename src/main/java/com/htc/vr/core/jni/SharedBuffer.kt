/*
 * Lays out a direct ByteBuffer as a list of sections through native code and hands out each
 * section as its own native-ordered ByteBuffer. Builder records section sizes in the order they
 * are added, and each addSection returns the new section's index. build creates the native layout
 * and then runs every registered SectionBuilder on its own section. parse reopens a backend that
 * is already laid out.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ext.nativeOrder
import java.nio.ByteBuffer

class SharedBuffer private constructor(
        private val mHandle: Long, internal val backend: ByteBuffer
) {

    /**
     * Read once from native code at construction.
     */
    val sectionCount = nGetSectionCount(mHandle)

    fun section(index: Int): ByteBuffer {
        require(index in 0 until sectionCount)
        return nGetSection(mHandle, index).nativeOrder()
    }

    fun dump() = nDump(mHandle)

    protected fun finalize() = nDestroy(mHandle)

    interface SectionBuilder {
        val size: Int
        fun build(backend: ByteBuffer): Any?
    }

    class Builder {

        private val mSectionList = mutableListOf<Int>()
        private val mSectionBuilderMap = mutableMapOf<Int, SectionBuilder>()

        /**
         * Recomputed by native code on every access, so it reflects all the sections added so far.
         */
        val totalSize: Long
            get() = nCalculateSize(mSectionList.toIntArray())

        fun addSection(size: Int): Int {
            require(size >= 0)
            val index = mSectionList.size
            mSectionList.add(size)
            return index
        }

        fun addSection(sectionBuilder: SectionBuilder): Int {
            val size = sectionBuilder.size
            require(size >= 0)
            val index = mSectionList.size
            mSectionList.add(size)
            mSectionBuilderMap[index] = sectionBuilder
            return index
        }

        fun build(backend: ByteBuffer): SharedBuffer {
            require(backend.isDirect)
            // A backend smaller than the native total fails with IllegalArgumentException before
            // nCreate runs.
            require(backend.capacity().toLong() >= totalSize)
            val handle = nCreate(backend, mSectionList.toIntArray())
            check(handle != 0L)
            return SharedBuffer(handle, backend).also {
                // Builders run only after the native layout exists, because each one receives
                // section(key). SharedBuffer does not keep their results.
                for ((key, value) in mSectionBuilderMap) value.build(it.section(key))
            }
        }

        fun build(): SharedBuffer {
            // toInt keeps only the low 32 bits of totalSize.
            val backend = ByteBuffer.allocateDirect(totalSize.toInt())
            return build(backend)
        }

    }

    companion object {
        init {
            System.loadLibrary("vrcore_component")
            nInit()
        }

        fun parse(backend: ByteBuffer): SharedBuffer? {
            val handle = nParse(backend)
            return if (handle != 0L) SharedBuffer(handle, backend) else null
        }

        @JvmStatic
        private external fun nInit()


        @JvmStatic
        private external fun nCalculateSize(sections: IntArray): Long

        @JvmStatic
        private external fun nCreate(backend: ByteBuffer, sections: IntArray): Long

        @JvmStatic
        private external fun nParse(backend: ByteBuffer): Long

    }

    private external fun nDestroy(handle: Long)

    private external fun nGetSectionCount(handle: Long): Int

    private external fun nGetSection(handle: Long, index: Int): ByteBuffer

    private external fun nDump(handle: Long)
}
