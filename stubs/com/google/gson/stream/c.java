// Stand-in for Gson's internal JsonWriter, handing on to com.google.gson.stream.JsonWriter.
package com.google.gson.stream;

import java.io.IOException;

public final class c {
    public final JsonWriter writer;

    public c(JsonWriter writer) {
        this.writer = writer;
    }

    /** nullValue */
    public void e() throws IOException {
        writer.nullValue();
    }

    /** value */
    public void b(String value) throws IOException {
        writer.value(value);
    }

    /** beginObject */
    public void c() throws IOException {
        writer.beginObject();
    }

    /** endObject */
    public void d() throws IOException {
        writer.endObject();
    }

    /** name */
    public void a(String name) throws IOException {
        writer.name(name);
    }
}
