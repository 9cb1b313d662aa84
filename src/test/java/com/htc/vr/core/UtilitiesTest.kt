/*
 * Checks that getSignature builds a JVM method descriptor, and that runOrPost runs inline on the
 * main thread but posts from other threads.
 */
package com.htc.vr.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Suppress("UNUSED_PARAMETER")
    fun sample(a: Int, names: Array<String>, data: ByteArray): Long = 0L

    @Test
    fun signatureOfMethodIsItsJvmDescriptor() {
        // Int, Array<String>, ByteArray and Long map to I, [Ljava/lang/String;, [B and J.
        assertEquals("(I[Ljava/lang/String;[B)J", ReflectionHelper.getSignature(UtilitiesTest::sample))
    }

    @Test
    fun runOrPostRunsAtOnceOnMainThreadAndPostsOtherwise() {
        assertEquals(1, MainThread.runOrPost { 1 }.getNow(-1))

        // Called from a worker thread, runOrPost returns a pending future that completes only when
        // the main looper idles. The block then finds itself on the main thread.
        val future = Executors.newSingleThreadExecutor().submit<java.util.concurrent.CompletableFuture<Boolean>> {
            MainThread.runOrPost { MainThread.onMainThread() }
        }.get(5, TimeUnit.SECONDS)
        assertFalse(future.isDone)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(future.get(5, TimeUnit.SECONDS))
    }
}
