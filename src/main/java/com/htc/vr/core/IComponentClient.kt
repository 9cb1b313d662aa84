/*
 * Declares a client that can be started, stopped and asked for a byte buffer.
 */
package com.htc.vr.core

import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException

interface IComponentClient {
    @Throws(InterruptedException::class, ExecutionException::class)
    fun start(): Boolean

    fun stop()

    fun getBuffer(): ByteBuffer?
}
