package com.htc.vr.client

import com.android.dx.stock.ProxyBuilder
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class ProxyFactory(
        @PublishedApi internal val dexCache: File
) {

    @Throws(Exception::class)
    inline fun <reified T: Any> create(vararg delegates: T): T {
        require(delegates.isNotEmpty())

        val last = delegates.last()
        val lastBut = delegates.take(delegates.size - 1)

        // Earlier delegates win for their own declared methods; the last one handles the rest.
        val handler = object : InvocationHandler {
            override fun invoke(proxy: Any, method: Method, args: Array<out Any>): Any? {
                lastBut.forEach {
                    try {
                        // Only methods declared on the delegate's own class match. A delegate that
                        // does not declare the method moves on to the next delegate; a throw from
                        // the method itself reaches the caller.
                        return it.javaClass.getDeclaredMethod(method.name, *method.parameterTypes).invoke(it, *args)
                    }
                    catch (e: NoSuchMethodException) {
                    }
                }

                return last.javaClass.getMethod(method.name, *method.parameterTypes).invoke(last, *args)
            }
        }

        @Suppress("UNCHECKED_CAST")
        val proxyBuilder = ProxyBuilder.forClass(T::class.java)
        proxyBuilder.dexCache(dexCache)
        proxyBuilder.handler(handler)
        return proxyBuilder.build() as T
    }

}
