/*
 * Converts objects to and from Android Bundles by reflection over their instance fields. putBundle
 * picks a typed put call from each value's runtime type and nests data-class values through
 * serialize, so the two recurse into each other. Reading reverses this: deserialize builds an
 * instance with a no-argument constructor and fills the fields named by keys, using convert to
 * turn binders into interfaces and nested bundles into objects. toBundle, fromBundle and their
 * list forms map any class, with an optional per-field mapper.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcelable
import java.io.Serializable

@Suppress("MemberVisibilityCanBePrivate")
object BundleHelper {

    @JvmName("putBundleTo") internal fun Bundle.putBundle(name: String, value: Any?) = putBundle(this, name, value)

    @JvmName("convertTo") internal fun Any?.convert(type: Class<*>): Any? = convert(this, type)

    internal fun putBundle(bundle: Bundle, name: String, value: Any?) {
        // Branch order decides storage: a value that is both Serializable and Parcelable is put as
        // Serializable, and an IInterface is stored as its binder.
        when (value) {
            is Int -> bundle.putInt(name, value)
            is Long -> bundle.putLong(name, value)
            is Float -> bundle.putFloat(name, value)
            is Double -> bundle.putDouble(name, value)
            is Boolean -> bundle.putBoolean(name, value)

            is IntArray -> bundle.putIntArray(name, value)
            is LongArray -> bundle.putLongArray(name, value)
            is FloatArray -> bundle.putFloatArray(name, value)
            is DoubleArray -> bundle.putDoubleArray(name, value)

            is Serializable -> bundle.putSerializable(name, value)

            is Parcelable -> bundle.putParcelable(name, value)

            is IInterface -> bundle.putBinder(name, value.asBinder())
            is IBinder -> bundle.putBinder(name, value)

            is List<*> -> bundle.putParcelableArray(
                    name,
                    value.toTypedArray<Parcelable>()
            )
            is Array<*> -> bundle.putParcelableArray(
                    name,
                    value.toTypedArray<Parcelable>()
            )

            // Null is stored as a null string, so the key still exists and a reader sets the field
            // to null.
            null -> bundle.putString(name, null)

            // data classes are stored as nested bundles
            else -> when {
                // For example, a nested data-class value under "inner" becomes a child Bundle
                // holding inner's own fields; any other unmatched type throws.
                value::class.isData -> bundle.putBundle(name, BundleHelper.serialize(value))
                else -> throw RuntimeException("Unsupported type: $value")
            }
        }
    }

    internal fun serialize(any: Any): Bundle {
        val bundle = Bundle()

        require(any::class.isData)
        any::class.java.declaredFields
                .filter {
                    // Static fields are skipped, so only instance state is written.
                    !java.lang.reflect.Modifier.isStatic(it.modifiers)
                }
                .forEach { field ->
                    field.isAccessible = true
                    val name = field.name
                    val value = field[any]
                    BundleHelper.putBundle(bundle, name, value)
                }

        return bundle
    }

    internal fun convert(value: Any?, type: Class<*>): Any? = when {
        // A binder whose target is an IInterface type is passed to ReflectionHelper.asInterface
        // with that interface class.
        value is IBinder && IInterface::class.java.isAssignableFrom(type) -> {
            @Suppress("UNCHECKED_CAST")
            val interfaceClass = type.asSubclass(IInterface::class.java)
            ReflectionHelper.asInterface(value, interfaceClass)
        }

        // A nested Bundle is rebuilt into an object unless the target type itself accepts a
        // Bundle; every other value passes through unchanged.
        value is Bundle && !Bundle::class.java.isAssignableFrom(type) ->
            BundleHelper.deserialize(value, type)

        else ->
            value
    }

    /**
     * Only fields named by bundle keys are set; other fields keep the values the constructor gave
     * them.
     */
    private fun deserialize(bundle: Bundle, any: Any) {
        val clazz = any::class.java

        require(clazz.kotlin.isData)
        clazz.declaredFields
                .filter { field ->
                    bundle.keySet()
                            .contains(field.name)
                }
                .forEach { field ->
                    val value = bundle[field.name]

                    // Converting with the field's declared type lets nested bundles and binders
                    // recurse into objects and interfaces.
                    val converted = BundleHelper.convert(value, field.type)

                    field.isAccessible = true
                    field[any] = converted
                }
    }

    /**
     * If the requested class is Bundle or a supertype of it, the bundle itself is returned;
     * otherwise the class needs a no-argument constructor for newInstance.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun deserialize(bundle: Bundle, clazz: Class<*>): Any =
        if (clazz.isAssignableFrom(Bundle::class.java))
            bundle
        else
            clazz.newInstance()
                .also { instance ->
                    BundleHelper.deserialize(bundle, instance)
                }

    internal inline fun <reified T : Any> deserialize(bundle: Bundle): T = BundleHelper.deserialize(bundle, T::class.java) as T

    fun toBundle(any: Any): Bundle =
        toBundle(
                any,
                { _, value -> value }
        )

    /**
     * Unlike serialize, any class is accepted. The mapper gets each field name and value and may
     * replace the value or return null to drop the field; a mapper returning null for "token"
     * omits that key.
     */
    fun toBundle(any: Any, mapper: (String, Any?) -> Any?): Bundle {
        val clazz = any.javaClass
        val bundle = Bundle()

        clazz.declaredFields
                .filter {
                    !java.lang.reflect.Modifier.isStatic(it.modifiers)
                }
                .forEach { field ->
                    field.isAccessible = true
                    val name = field.name
                    val value = field[any]

                    when (val mappedValue = mapper(name, value)) {
                        null -> {
                            // do nothing, skip this field
                        }
                        else -> {
                            BundleHelper.putBundle(bundle, name, mappedValue)
                        }
                    }

                }

        return bundle
    }

    /**
     * Each key that names a declared field of T is set to the mapper's result without convert, so
     * the stored type must fit the field; T needs a no-argument constructor.
     */
    inline fun <reified T : Any> fromBundle(
            bundle: Bundle,
            mapper: (String, Any?) -> Any? = { _, value -> value }
    ): T =
            T::class
                    .java
                    .newInstance()
                    .apply {
                        bundle.keySet()
                                .forEach { key ->
                                    val value = bundle[key]
                                    try {
                                        val field = T::class.java
                                                .getDeclaredField(key)
                                        field.isAccessible = true
                                        field.set(this, mapper(key, value))
                                    } catch (ex: NoSuchFieldException) {
                                        // keys without a matching field are skipped
                                    }
                                }
                    }


    /**
     * Each element is cast to non-null Any, so a null element throws before reaching toBundle.
     */
    fun toBundles(list: List<*>) = list.map { toBundle(it as Any) }

    /**
     * Each element of the List or Array must be a Bundle or the cast throws; keys are copied to
     * same-named fields of a new T with no mapper or convert.
     */
    inline fun <reified T : Any> fromBundles(bundles: Any?): List<T> = when (bundles) {
        is List<*> -> bundles
                .map {
                    it as Bundle
                    T::class.java.newInstance().apply {
                        it.keySet().forEach { key ->
                            val value = it[key]
                            try {
                                val field = T::class.java
                                    .getDeclaredField(key)
                                field.isAccessible = true
                                field.set(this, value)

                            } catch (ex: NoSuchFieldException) {
                            }
                        }
                    }
                }

        is Array<*> -> bundles
                .map {
                    it as Bundle
                    T::class.java.newInstance().apply {
                        it.keySet().forEach { key ->
                            val value = it[key]
                            try {
                                val field = T::class.java
                                        .getDeclaredField(key)
                                field.isAccessible = true
                                field.set(this, value)

                            } catch (ex: NoSuchFieldException) {
                            }
                        }
                    }
                }

        else -> throw RuntimeException("unsupported type: $bundles")
    }

}

/**
 * Casts every element to T, so an element of another type throws ClassCastException before
 * putParcelableArray is reached.
 */
private inline fun <reified T> List<*>.toTypedArray(): Array<T> = (map { it as T } as Collection<T>).toTypedArray()
private inline fun <reified T> Array<*>.toTypedArray(): Array<T> = (map { it as T } as Collection<T>).toTypedArray()
