// Stand-in for Gson's internal TypeAdapterRuntimeTypeWrapper, handing on to
// com.google.gson.internal.bind.TypeAdapterRuntimeTypeWrapper (package-private there, so it is
// made reflectively): writes a value with the adapter of its runtime type where that is more
// specific than the declared type.
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.o;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

public final class l<T> extends o<T> {
    private final o<T> wrapper;

    @SuppressWarnings("unchecked")
    public l(com.google.gson.e context, o<T> delegate, Type type) {
        try {
            Constructor<?> constructor = Class.forName("com.google.gson.internal.bind.TypeAdapterRuntimeTypeWrapper")
                    .getDeclaredConstructor(Gson.class, TypeAdapter.class, Type.class);
            constructor.setAccessible(true);
            wrapper = o.of((TypeAdapter<T>) constructor.newInstance(context.gson, delegate, type));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public T a(com.google.gson.stream.a_2 in) {
        return wrapper.a(in);
    }

    @Override
    public void a(com.google.gson.stream.c out, T value) throws IOException {
        wrapper.a(out, value);
    }
}
