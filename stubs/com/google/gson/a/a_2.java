// Stand-in for Gson's @Expose. An annotation cannot be an alias of another, so this is the
// project's own annotation, read by com.google.gson.b.a.i (not by Gson's @Expose handling).
package com.google.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2 {
    /** serialize */
    boolean a() default true;

    /** deserialize */
    boolean b() default true;
}
