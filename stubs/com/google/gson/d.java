// Stand-in for Gson's FieldNamingStrategy, handing on to com.google.gson.FieldNamingStrategy
// (e.g. FieldNamingPolicy.IDENTITY::translateName).
package com.google.gson;

import java.lang.reflect.Field;

public interface d extends FieldNamingStrategy {
    default String a(Field field) {
        return translateName(field);
    }
}
