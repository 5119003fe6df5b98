// Stand-in for Gson as its adapters see it, handing on to com.google.gson.Gson.
package com.google.gson;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;

public final class e {
    private final Gson gson;

    public e(Gson gson) {
        this.gson = gson;
    }

    /** Gson's adapter for the type; one that is not an o already is wrapped in one. */
    @SuppressWarnings("unchecked")
    public <T> o<T> a(com.google.gson.c.a_2<T> type) {
        TypeAdapter<T> adapter = (TypeAdapter<T>) gson.getAdapter(TypeToken.get(type.b));
        if (adapter instanceof o) {
            return (o<T>) adapter;
        }
        return new o<T>() {
            @Override
            public T a(com.google.gson.stream.a_2 in) {
                try {
                    return adapter.read(in.reader);
                } catch (IOException ex) {
                    throw new JsonSyntaxException(ex);
                }
            }

            @Override
            public void a(com.google.gson.stream.c out, T value) throws IOException {
                adapter.write(out.writer, value);
            }
        };
    }
}
