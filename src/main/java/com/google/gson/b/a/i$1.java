package com.google.gson.b.a;

import com.google.gson.o;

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
    private final o<Object> l;
    // whether the field is primitive, so a JSON null leaves it unchanged
    private final boolean m;
    // the adapter that writes the field: l itself under @JsonAdapter, else one that picks the
    // adapter of the value's runtime type (a subclass in a base-class field is written whole)
    private final o<Object> n;

    @SuppressWarnings("unchecked")
    i$1(i factory, String name, boolean serialize, boolean deserialize, Field field,
        boolean jsonAdapterPresent, o<?> mapped, com.google.gson.e context,
        com.google.gson.c.a_2<?> fieldType, boolean isPrimitive)
    {
        super(name, serialize, deserialize);
        this.k = field;
        this.l = (o<Object>) mapped;
        this.m = isPrimitive;
        this.n = jsonAdapterPresent ? l : new l<>(context, l, fieldType.b);
    }

    // Written only when serialized and the value is not the object itself, which avoids
    // recursion (for example Throwable.cause).
    @Override
    boolean a(Object value) throws IllegalAccessException
    {
        return i && k.get(value) != value;
    }

    @Override
    void a(com.google.gson.stream.c writer, Object value) throws IOException, IllegalAccessException
    {
        n.a(writer, k.get(value));
    }

    @Override
    void a(com.google.gson.stream.a_2 reader, Object value) throws IllegalAccessException
    {
        Object fieldValue = l.a(reader);
        if (fieldValue != null || !m)
        {
            k.set(value, fieldValue);
        }
    }
}
