// Stand-in for Gson's internal JsonReader, handing on to com.google.gson.stream.JsonReader.
// An IOException from the reader is rethrown as JsonSyntaxException, as Gson.fromJson does.
package com.google.gson.stream;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public final class a_2 {
    public final JsonReader reader;

    public a_2(JsonReader reader) {
        this.reader = reader;
    }

    private interface Call<R> {
        R run() throws IOException;
    }

    private static <R> R call(Call<R> call) {
        try {
            return call.run();
        } catch (IOException e) {
            throw new JsonSyntaxException(e);
        }
    }

    /** peek */
    public b_2 f() {
        return call(() -> b_2.valueOf(reader.peek().name()));
    }

    /** nextNull */
    public void k() {
        call(() -> { reader.nextNull(); return null; });
    }

    /** nextString */
    public String i() {
        return call(reader::nextString);
    }

    /** beginObject */
    public void c() {
        call(() -> { reader.beginObject(); return null; });
    }

    /** endObject */
    public void d() {
        call(() -> { reader.endObject(); return null; });
    }

    /** hasNext */
    public boolean e() {
        return call(reader::hasNext);
    }

    /** nextName */
    public String h() {
        return call(reader::nextName);
    }

    /** skipValue */
    public void o() {
        call(() -> { reader.skipValue(); return null; });
    }
}
