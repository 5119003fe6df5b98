// Stand-in for Gson's internal ConstructorConstructor, handing on to
// com.google.gson.internal.ConstructorConstructor.
package com.google.gson.b;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;

public final class c {
    private final ConstructorConstructor constructors;

    public c(ConstructorConstructor constructors) {
        this.constructors = constructors;
    }

    @SuppressWarnings("unchecked")
    public <T> h<T> a(com.google.gson.c.a_2<T> type) {
        ObjectConstructor<T> constructor =
                (ObjectConstructor<T>) constructors.get(TypeToken.get(type.b));
        return constructor::construct;
    }
}
