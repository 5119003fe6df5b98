/*
 * Binds one reflected field to a JSON value. writeField and write take the field's value from the
 * owning object and hand it to writeAdapter, while read decodes through typeAdapter and stores the
 * result back. Both adapters are fixed at construction from what getBoundFields resolved for the
 * field.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Field bound by {@link ReflectiveTypeAdapterFactory}: reads and writes one field through its
 * type adapter.
 */
final class TypeAdapterBoundField extends ReflectiveTypeAdapterFactory.BoundField
{
    // the bound field, already made accessible
    private final Field field;
    // the field's adapter (from @JsonAdapter, else the context's adapter for the declared type)
    private final TypeAdapter<Object> typeAdapter;
    // whether the field is primitive, so a JSON null leaves it unchanged
    private final boolean isPrimitive;
    // the adapter that writes the field: typeAdapter itself under @JsonAdapter, else one that
    // picks the adapter of the value's runtime type (a subclass in a base-class field is written
    // whole)
    private final TypeAdapter<Object> writeAdapter;

    @SuppressWarnings("unchecked")
    TypeAdapterBoundField(String name, boolean serialize, boolean deserialize, Field field,
        boolean jsonAdapterPresent, TypeAdapter<?> mapped, Gson context, TypeToken<?> fieldType,
        boolean isPrimitive)
    {
        super(name, serialize, deserialize);
        this.field = field;
        this.typeAdapter = (TypeAdapter<Object>) mapped;
        this.isPrimitive = isPrimitive;
        this.writeAdapter = jsonAdapterPresent ? typeAdapter
                : new TypeAdapterRuntimeTypeWrapper<>(context, typeAdapter, fieldType.getType());
    }

    // Written only when serialized and the value is not the object itself, which avoids
    // recursion (for example Throwable.cause).
    @Override
    boolean writeField(Object value) throws IllegalAccessException
    {
        // The comparison is by identity, so a field holding an equal but distinct object is still
        // written, and so is a null field value.
        return serialized && field.get(value) != value;
    }

    @Override
    void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException
    {
        writeAdapter.write(writer, field.get(value));
    }

    @Override
    void read(JsonReader reader, Object value) throws IOException, IllegalAccessException
    {
        Object fieldValue = typeAdapter.read(reader);
        // Skipping the set matters because Field.set with null on a primitive field throws
        // IllegalArgumentException; non-primitive fields do receive the null.
        if (fieldValue != null || !isPrimitive)
        {
            field.set(value, fieldValue);
        }
    }
}
