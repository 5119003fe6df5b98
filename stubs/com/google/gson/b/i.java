// Stand-in for Gson's internal Primitives, handing on to com.google.gson.internal.Primitives.
package com.google.gson.b;

import com.google.gson.internal.Primitives;

import java.lang.reflect.Type;

public final class i {
    private i() {
    }

    /** isPrimitive */
    public static boolean a(Type type) {
        return Primitives.isPrimitive(type);
    }
}
