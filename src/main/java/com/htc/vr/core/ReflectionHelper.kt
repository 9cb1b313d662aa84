/*
 * Builds JVM type and method descriptors from classes, methods and Kotlin functions, and turns an
 * IBinder into a typed AIDL interface by reflection. Method descriptors are built from per-class
 * descriptors, which recurse into array component types. Binder conversion checks the descriptor
 * first, then calls the generated Stub's static asInterface.
 */
@file:JvmName("ReflectionHelperKt")

package com.htc.vr.core

import android.os.IBinder
import android.os.IInterface

import java.lang.reflect.Method

import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaMethod

object ReflectionHelper {
    // JVM type descriptor of a class, e.g. "I", "[B" or "Ljava/lang/String;"
    fun getSignature(clazz: Class<*>): String =
        if (clazz.isArray) "[${getSignature(clazz.componentType!!)}"
        else when (clazz) {
            // Primitive classes map to single-letter codes, while a boxed class such as
            // java.lang.Integer falls through to the object branch.
            Char::class.javaPrimitiveType -> "C"
            Byte::class.javaPrimitiveType -> "B"
            Short::class.javaPrimitiveType -> "S"
            Int::class.javaPrimitiveType -> "I"
            Long::class.javaPrimitiveType -> "J"
            Float::class.javaPrimitiveType -> "F"
            Double::class.javaPrimitiveType -> "D"
            Boolean::class.javaPrimitiveType -> "Z"
            // Both the boxed Void class and primitive void give V.
            Void::class.java, Void::class.javaPrimitiveType -> "V"
            else -> "L${clazz.name.replace(".", "/")};"
        }

    // JVM method descriptor, e.g. "(ILjava/lang/String;)V"
    fun getSignature(method: Method): String {
        val buffer = StringBuilder()
        buffer.append('(')
        method.parameterTypes.forEach { buffer.append(getSignature(it)) }
        buffer.append(')').append(getSignature(method.returnType))
        return buffer.toString()
    }

    /**
     * Throws if the function has no backing Java method, as with a constructor.
     */
    fun <T> getSignature(function: KFunction<T>): String = getSignature(function.javaMethod!!)

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T: IInterface> asInterface(binder: IBinder?): T? = if (binder != null) asInterface(binder, T::class.java) as T else null

    // Invokes the static Stub.asInterface of the AIDL interface after checking the binder's descriptor
    fun asInterface(binder: IBinder, clazz: Class<out IInterface>): IInterface {
        if (binder.interfaceDescriptor != clazz.canonicalName) throw IllegalArgumentException("expect interface ${clazz.canonicalName} but got ${binder.interfaceDescriptor}")
        // Picks the first nested class named Stub and throws NoSuchElementException if there is
        // none.
        val stub = clazz.classes.first { it.simpleName == "Stub" }
        val method = stub.methods.first { it.name == "asInterface" }
        return method.invoke(null, binder) as IInterface
    }
}

/**
 * Extension form with no null check, casting the result to T.
 */
inline fun <reified T: IInterface> IBinder.asInterface(): T = ReflectionHelper.asInterface(this, T::class.java) as T
