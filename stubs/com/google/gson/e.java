// Stand-in for Gson as its adapters see it, handing on to com.google.gson.Gson.
package com.google.gson;

import com.google.gson.reflect.TypeToken;

public final class e {
    public final Gson gson;

    public e(Gson gson) {
        this.gson = gson;
    }

    /** Gson's adapter for the type, as an o. */
    @SuppressWarnings("unchecked")
    public <T> o<T> a(com.google.gson.c.a_2<T> type) {
        return o.of((TypeAdapter<T>) gson.getAdapter(TypeToken.get(type.b)));
    }
}
