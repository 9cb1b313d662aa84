// Stand-in for dexmaker's com.android.dx.stock.ProxyBuilder (dex generation can't load on the JVM): subclasses with byte-buddy.
package com.android.dx.stock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Builds a subclass of a class whose every overridable method calls the handler, and creates one
 * instance of it with the no-argument constructor.
 */
public final class ProxyBuilder<T> {
    private final Class<T> baseClass;
    private File dexCache;
    private InvocationHandler handler;

    private ProxyBuilder(Class<T> clazz) {
        baseClass = clazz;
    }

    public static <T> ProxyBuilder<T> forClass(Class<T> clazz) {
        return new ProxyBuilder<T>(clazz);
    }

    /** Directory the generated class file is saved in. */
    public ProxyBuilder<T> dexCache(File dexCacheParent) {
        dexCache = dexCacheParent;
        return this;
    }

    public ProxyBuilder<T> handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    public T build() throws IOException {
        // Unlike dexmaker, whose build() throws IllegalArgumentException when no handler was set,
        // this stub accepts a null handler, and each call on the proxy then fails with
        // NullPointerException.
        final InvocationHandler target = handler;
        // Like generated dex code, a method without parameters hands on an empty array, not null.
        InvocationHandler withArgs = (proxy, method, args) ->
                target.invoke(proxy, method, args == null ? new Object[0] : args);
        DynamicType.Unloaded<T> type = new ByteBuddy()
                .subclass(baseClass)
                .method(ElementMatchers.any())
                .intercept(InvocationHandlerAdapter.of(withArgs))
                .make();
        if (dexCache != null) {
            type.saveIn(dexCache);
        }
        try {
            return type.load(baseClass.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot create proxy of " + baseClass.getName(), e);
        }
    }
}
