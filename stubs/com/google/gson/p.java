// Stand-in for Gson's TypeAdapterFactory, handing on to com.google.gson.TypeAdapterFactory.
package com.google.gson;

import com.google.gson.reflect.TypeToken;

public interface p extends TypeAdapterFactory {
    <T> o<T> a(e gson, com.google.gson.c.a_2<T> type);

    @Override
    default <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return a(new e(gson), new com.google.gson.c.a_2<>(type));
    }
}
