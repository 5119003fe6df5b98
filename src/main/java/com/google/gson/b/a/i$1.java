package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Field bound by {@link i}: reads and writes one field through its type adapter.
 */
final class i$1 extends i.b_2
{
    // the bound field, already made accessible
    private final Field k;
    // the field's adapter (from @JsonAdapter, else the context's adapter for the declared type)
    private final TypeAdapter<Object> l;
    // whether the field is primitive, so a JSON null leaves it unchanged
    private final boolean m;
    // the adapter that writes the field: l itself under @JsonAdapter, else one that picks the
    // adapter of the value's runtime type (a subclass in a base-class field is written whole)
    private final TypeAdapter<Object> n;

    @SuppressWarnings("unchecked")
    i$1(i factory, String name, boolean serialize, boolean deserialize, Field field,
        boolean jsonAdapterPresent, TypeAdapter<?> mapped, Gson context,
        TypeToken<?> fieldType, boolean isPrimitive)
    {
        super(name, serialize, deserialize);
        this.k = field;
        this.l = (TypeAdapter<Object>) mapped;
        this.m = isPrimitive;
        this.n = jsonAdapterPresent ? l : new TypeAdapterRuntimeTypeWrapper<>(context, l,
                fieldType.getType());
    }

    // Written only when serialized and the value is not the object itself, which avoids
    // recursion (for example Throwable.cause).
    @Override
    boolean a(Object value) throws IllegalAccessException
    {
        return i && k.get(value) != value;
    }

    @Override
    void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException
    {
        n.write(writer, k.get(value));
    }

    @Override
    void a(JsonReader reader, Object value) throws IOException, IllegalAccessException
    {
        Object fieldValue = l.read(reader);
        if (fieldValue != null || !m)
        {
            k.set(value, fieldValue);
        }
    }
}
