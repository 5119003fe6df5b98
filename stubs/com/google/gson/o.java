// Stand-in for Gson's TypeAdapter, handing on to com.google.gson.TypeAdapter: read/write wrap
// the stream and call the abstract a(...) methods.
package com.google.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class o<T> extends TypeAdapter<T> {
    public abstract T a(com.google.gson.stream.a_2 in);

    public abstract void a(com.google.gson.stream.c out, T value) throws IOException;

    @Override
    public final T read(JsonReader in) {
        return a(new com.google.gson.stream.a_2(in));
    }

    @Override
    public final void write(JsonWriter out, T value) throws IOException {
        a(new com.google.gson.stream.c(out), value);
    }

    /** The adapter as an o; one that is not an o already is wrapped in one. */
    @SuppressWarnings("unchecked")
    public static <T> o<T> of(TypeAdapter<T> adapter) {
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
