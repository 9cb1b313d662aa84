/*
 * Extension that switches a ByteBuffer to the platform's native byte order.
 */
package com.htc.vr.core.ext

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteBuffer.nativeOrder() = order(ByteOrder.nativeOrder())!!
