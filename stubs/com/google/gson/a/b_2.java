// Stand-in for Gson's @JsonAdapter, as the project's own annotation (an annotation cannot be an
// alias of another): the o or p class to use for the field, read by com.google.gson.b.a.d.
package com.google.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface b_2 {
    Class<?> a();

    /** nullSafe: the adapter is wrapped so that it never sees a null */
    boolean b() default true;
}
