// Stand-in for Gson's internal TypeAdapterRuntimeTypeWrapper, handing on to
// com.google.gson.internal.bind.TypeAdapterRuntimeTypeWrapper; it stays because that class is
// package-private there, so it is made reflectively (and a class under that full name here would
// shadow Gson's own): writes a value with the adapter of its runtime type where that is more
// specific than the declared type.
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

public final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
    private final TypeAdapter<T> wrapper;

    @SuppressWarnings("unchecked")
    public TypeAdapterRuntimeTypeWrapper(Gson context, TypeAdapter<T> delegate, Type type) {
        try {
            Constructor<?> constructor = Class.forName("com.google.gson.internal.bind.TypeAdapterRuntimeTypeWrapper")
                    .getDeclaredConstructor(Gson.class, TypeAdapter.class, Type.class);
            constructor.setAccessible(true);
            wrapper = (TypeAdapter<T>) constructor.newInstance(context, delegate, type);
        } catch (ReflectiveOperationException e) {
            // If Gson's class or constructor can't be found or opened, this throws
            // IllegalStateException; Gson's own constructor only stores its arguments.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return wrapper.read(in);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        wrapper.write(out, value);
    }
}
