/*
 * Adds a private whenCompleteAsync overload that runs the completion action on a Handler's thread.
 */
package com.htc.vr.client

import android.os.Handler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BiConsumer

private fun <T> CompletableFuture<T>.whenCompleteAsync(handler: Handler,
                                                       action: (T, Throwable?) -> Unit): CompletableFuture<T> {
    // Each callback is posted to the Handler's queue, so it runs later on that Handler's looper
    // thread.
    return whenCompleteAsync(BiConsumer { result, ex -> action(result, ex) }, Executor { r -> handler.post(r) })
}
