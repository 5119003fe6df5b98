// Stand-in for Gson's internal JsonAdapterAnnotationTypeAdapterFactory. It reads the project's
// own @JsonAdapter (com.google.gson.a.b_2), so it builds the named o or p itself, and makes its
// adapter null-safe when the annotation asks for it.
package com.google.gson.b.a;

import com.google.gson.o;
import com.google.gson.p;

public final class d {
    public static o<?> a(com.google.gson.b.c constructorConstructor, com.google.gson.e gson,
                         com.google.gson.c.a_2<?> type, com.google.gson.a.b_2 annotation) {
        Object instance = constructorConstructor.a(com.google.gson.c.a_2.a(annotation.a())).a();
        o<?> adapter;
        if (instance instanceof o) {
            adapter = (o<?>) instance;
        } else if (instance instanceof p) {
            adapter = ((p) instance).a(gson, type);
        } else {
            throw new IllegalArgumentException("@JsonAdapter value must be an o or a p, not "
                    + instance.getClass().getName() + " for " + type.b);
        }
        return adapter != null && annotation.b() ? o.of(adapter.nullSafe()) : adapter;
    }
}
