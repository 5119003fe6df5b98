// Stand-in for Gson's FieldAttributes, handing on to com.google.gson.FieldAttributes.
package com.google.gson;

import java.lang.reflect.Field;

public final class b_2 {
    private final FieldAttributes attributes;

    public b_2(Field field) {
        this.attributes = new FieldAttributes(field);
    }
}
