// Stand-in for Gson's internal JsonAdapterAnnotationTypeAdapterFactory. It reads the project's
// own @JsonAdapter (com.google.gson.a.b_2), so it builds the named o or p itself.
package com.google.gson.b.a;

import com.google.gson.o;
import com.google.gson.p;

public final class d {
    public static o<?> a(com.google.gson.b.c constructorConstructor, com.google.gson.e gson,
                         com.google.gson.c.a_2<?> type, com.google.gson.a.b_2 annotation) {
        Object instance = constructorConstructor.a(com.google.gson.c.a_2.a(annotation.a())).a();
        if (instance instanceof o) {
            return (o<?>) instance;
        }
        if (instance instanceof p) {
            return ((p) instance).a(gson, type);
        }
        throw new IllegalArgumentException("@JsonAdapter value must be an o or a p, not "
                + instance.getClass().getName() + " for " + type.b);
    }
}
