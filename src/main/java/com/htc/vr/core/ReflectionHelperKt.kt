@file:JvmName("ReflectionHelperKt")

package com.htc.vr.core

import android.os.IBinder
import android.os.IInterface

/**
 * Needs a non-null binder and returns non-null, and a descriptor mismatch throws.
 */
inline fun <reified T: IInterface> IBinder.asInterface(): T = ReflectionHelper.asInterface(this, T::class.java) as T
