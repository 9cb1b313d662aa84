/*
 * Resolves fields and methods to numeric IDs through native code, keyed by declaring class, member
 * name and a ReflectionHelper signature; the Kotlin overloads unwrap to Java reflection objects
 * first.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ReflectionHelper
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod

object JniHelper {
    /**
     * The !! throws when the property has no backing Java field.
     */
    fun getFieldID(property: KProperty<*>): Long = getFieldID(property.javaField!!)
    fun getFieldID(field: Field) = nGetFieldID(field.declaringClass, field.name, ReflectionHelper.getSignature(field.type))
    fun getMethodID(function: KFunction<*>): Long = getMethodID(function.javaMethod!!)
    fun getMethodID(method: Method) = nGetMethodID(method.declaringClass, method.name, ReflectionHelper.getSignature(method))

    @JvmStatic private external fun nGetFieldID(clazz: Class<*>, name: String, signature: String): Long
    @JvmStatic private external fun nGetMethodID(clazz: Class<*>, name: String, signature: String): Long
}
