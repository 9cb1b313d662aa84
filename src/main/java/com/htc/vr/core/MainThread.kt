package com.htc.vr.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Supplier

/**
 * Various utilities for main thread.
 */

object MainThread {
    /**
     * Bound to the main looper, so every posted task runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private val mExecutor = Executor { mHandler.post(it) }

    /**
     * Runs a task on main thread.
     * If the current thread is already the main thread, run the task immediately,
     * otherwise post the task to the main thread.
     */
    fun <T> runOrPost(task: () -> T): CompletableFuture<T> {
        return when {
             // Runs synchronously. An exception from task propagates to the caller instead of
             // completing the future exceptionally.
             onMainThread() -> CompletableFuture.completedFuture(task())
            else -> post(task)
        }
    }
    fun <T> runOrPost(callable: Callable<T>) : CompletableFuture<T> {
        return runOrPost({ callable.call() })
    }

    /**
     * Posts a task on main thread
     */
    fun <T> post(task: () -> T): CompletableFuture<T> {
        // Always queued, even when already on the main thread. An exception in task completes the
        // future exceptionally.
        return CompletableFuture.supplyAsync(Supplier { task() }, mExecutor)
    }
    fun <T> post(callable: Callable<T>) : CompletableFuture<T> {
        return post({ callable.call() })
    }

    /**
     * Checks whether the current thread is main thread.
     */
    fun onMainThread() = (Looper.getMainLooper() == Looper.myLooper())

    fun checkOnMainThread() {
        if (!onMainThread()) {
            throw RuntimeException("should be called on main thread")
        }
    }

    /**
     * Waiting here on a task posted to the main thread would never finish, because that task could
     * not run until this call returned.
     */
    fun checkNotOnMainThread() {
        if (onMainThread()) {
            throw RuntimeException("should not be called on main thread")
        }
    }
}//object MainThread
