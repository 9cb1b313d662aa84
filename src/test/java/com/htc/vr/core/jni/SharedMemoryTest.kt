/*
 * Exercises shared memory and the lock-free buffers laid out in it. A SharedBuffer.Builder adds
 * sections and build lays them out in a mapping. parse on the same memory finds them again by
 * index, even when that memory is reached through a Bundle and mapped read-only. Ring buffers keep
 * several elements and report whether a read was overwritten, while single buffers hold one
 * element and refuse reads during a write.
 */
package com.htc.vr.core.jni

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedMemoryTest {
    private val memories = mutableListOf<SharedMemory>()

    /**
     * Closes every memory created through memory() after each test.
     */
    @After
    fun close() = memories.forEach { it.close() }

    private fun memory() = SharedMemory.create(4096).also { memories += it }

    // SharedMemory loads the library, so each test creates its memory before any other class.
    private fun ring(elementCount: Int): LockFreeRingBuffer {
        val memory = memory()
        // Adds one ring section of elementCount Long-sized slots, which is section 0 because it is
        // the only one added.
        val builder = SharedBuffer.Builder().apply { addSection(LockFreeRingBuffer.Builder(elementCount, Long.SIZE_BYTES)) }
        return LockFreeRingBuffer.parse(builder.build(memory.mapReadWrite()).section(0))!!
    }

    @Test
    fun readerOnTheMemoryHandedOverInABundleReadsTheNewestElements() {
        val server = memory()
        val builder = SharedBuffer.Builder()
        val section = builder.addSection(LockFreeRingBuffer.Builder(4, Long.SIZE_BYTES))
        val writer = LockFreeRingBuffer.parse(builder.build(server.mapReadWrite()).section(section))!!.Writer()

        // The client maps the memory rebuilt from the server's Bundle read-only and parses the
        // same section index.
        val client = SharedMemory.from(server.toBundle()).also { memories += it }
        val reader = LockFreeRingBuffer.parse(SharedBuffer.parse(client.mapReadOnly())!!.section(section))!!.Reader()
        for (value in 1L..3L) writer.write { it.putLong(value) }

        var newest = 0L
        // Reads at the element's own position without moving it.
        assertTrue(reader.tryReadLast { newest = it.getLong(it.position()) })
        assertEquals(3L, newest)
        val lastTwo = mutableListOf<Long>()
        assertTrue(reader.tryReadLast(2) { elements -> elements.forEach { lastTwo += it.getLong(it.position()) } })
        // tryReadLast(2) hands over the elements newest first: 3, then 2.
        assertEquals(listOf(3L, 2L), lastTwo)
    }

    @Test
    fun readFailsOnceAWriteWrapsOntoItsSlot() {
        val ring = ring(2)
        val writer = ring.Writer()
        writer.write { it.putLong(1L) }
        val state = LockFreeRingBuffer.State()
        // With two slots, 1 and 2 occupy different slots, so the read begun on 1 still checks.
        // Writing 3 wraps back onto the slot of 1, and the check fails.
        ring.beginRead(state)

        writer.write { it.putLong(2L) }
        assertTrue(ring.checkRead(state))
        writer.write { it.putLong(3L) }
        assertFalse(ring.checkRead(state))
    }

    @Test
    fun singleBufferReadsTheValueWrittenAndRefusesDuringAWrite() {
        val memory = memory()
        val builder = SharedBuffer.Builder().apply { addSection(LockFreeSingleBuffer.Builder(Long.SIZE_BYTES)) }
        val buffer = LockFreeSingleBuffer.parse(builder.build(memory.mapReadWrite()).section(0))!!
        buffer.Writer().write { it.putLong(42L) }

        var read = 0L
        assertTrue(buffer.Reader().tryRead { read = it.getLong(0) })
        assertEquals(42L, read)

        val state = LockFreeSingleBuffer.State()
        // A write that has begun but not finished makes tryRead return false.
        buffer.beginWrite(state)
        assertFalse(buffer.Reader().tryRead { })
    }

    @Test
    fun singleBufferWritesAndReadsFromTheStartEachTime() {
        val memory = memory()
        val builder = SharedBuffer.Builder().apply { addSection(LockFreeSingleBuffer.Builder(Long.SIZE_BYTES)) }
        val buffer = LockFreeSingleBuffer.parse(builder.build(memory.mapReadWrite()).section(0))!!
        val writer = buffer.Writer()
        val reader = buffer.Reader()
        val reads = mutableListOf<Long>()
        for (value in 1L..2L) {
            writer.write { it.putLong(value) }
            // A relative getLong reads from position 0 both times, so each write replaces the
            // element instead of following it.
            assertTrue(reader.tryRead { reads += it.getLong() })
        }
        assertEquals(listOf(1L, 2L), reads)
    }
}
