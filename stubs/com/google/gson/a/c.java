// Stand-in for Gson's @SerializedName, as the project's own annotation (an annotation cannot be an
// alias of another), read by com.google.gson.b.a.i.
package com.google.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface c {
    /** the name written and read */
    String a();

    /** alternate names, accepted on read only */
    String[] b() default {};
}
