// Stand-in for Gson's internal JsonAdapterAnnotationTypeAdapterFactory
// (com.google.gson.internal.bind), whose getTypeAdapter the reflective factory calls; it stays
// because that method is package-private there (and a class under Gson's full name would shadow
// Gson's own). It builds the TypeAdapter or TypeAdapterFactory that @JsonAdapter names, and makes
// its adapter null-safe when the annotation asks for it.
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

public final class JsonAdapterAnnotationTypeAdapterFactory {
    public static TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructorConstructor, Gson gson,
                                                TypeToken<?> type, JsonAdapter annotation) {
        Object instance = constructorConstructor.get(TypeToken.get(annotation.value())).construct();
        TypeAdapter<?> adapter;
        if (instance instanceof TypeAdapter) {
            adapter = (TypeAdapter<?>) instance;
        } else if (instance instanceof TypeAdapterFactory) {
            adapter = ((TypeAdapterFactory) instance).create(gson, type);
        } else {
            // Unlike Gson, which also accepts a JsonSerializer or JsonDeserializer here, such
            // values are rejected.
            throw new IllegalArgumentException("@JsonAdapter value must be a TypeAdapter or a"
                    + " TypeAdapterFactory, not " + instance.getClass().getName() + " for " + type.getType());
        }
        return adapter != null && annotation.nullSafe() ? adapter.nullSafe() : adapter;
    }
}
