// Stand-in for Gson's @Since, as the project's own annotation (an annotation cannot be an alias
// of another), read by com.google.gson.b.d.
package com.google.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface d {
    double a();
}
