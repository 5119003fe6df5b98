// Stand-in for Gson's internal $Gson$Types, handing on to com.google.gson.internal.GsonTypes
// (the name it has in Gson 2.13).
package com.google.gson.b;

import com.google.gson.internal.GsonTypes;

import java.lang.reflect.Type;

public final class b_2 {
    private b_2() {
    }

    /** resolve */
    public static Type a(Type context, Class<?> contextRawType, Type toResolve) {
        return GsonTypes.resolve(context, contextRawType, toResolve);
    }
}
