// Stand-in for Gson's TypeToken, handing on to com.google.gson.reflect.TypeToken.
package com.google.gson.c;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public final class a_2<T> {
    // raw class
    public final Class<? super T> a;
    // full type
    public final Type b;

    public a_2(TypeToken<T> token) {
        this.a = token.getRawType();
        this.b = token.getType();
    }

    public static a_2<?> a(Type type) {
        return new a_2<>(TypeToken.get(type));
    }
}
