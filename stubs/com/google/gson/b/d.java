// Stand-in for Gson's internal Excluder. It reads the project's own Since/Until annotations
// (com.google.gson.a.d/e), so it does not hand on to com.google.gson.internal.Excluder; the
// fields start at Gson's defaults.
package com.google.gson.b;

import com.google.gson.a_2;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

public final class d {
    // version, -1.0 for none
    public double b = -1.0;
    // a field with any of these modifiers is excluded
    public int c = Modifier.TRANSIENT | Modifier.STATIC;
    // serialize inner classes
    public boolean d = true;
    // require @Expose
    public boolean e;
    // serialization strategies
    public List<a_2> f = Collections.emptyList();
    // deserialization strategies
    public List<a_2> g = Collections.emptyList();

    /** excludeClass: the class's version, inner class, anonymous or local class. */
    public boolean a(Class<?> clazz, boolean serialize) {
        if (b != -1.0 && !a(clazz.getAnnotation(com.google.gson.a.d.class),
                clazz.getAnnotation(com.google.gson.a.e.class))) {
            return true;
        }
        return (!d && b(clazz)) || a(clazz);
    }

    /** isValidVersion: since is inclusive, until exclusive. */
    public boolean a(com.google.gson.a.d since, com.google.gson.a.e until) {
        return (since == null || since.a() <= b) && (until == null || until.a() > b);
    }

    /** isAnonymousOrNonStaticLocal */
    public static boolean a(Class<?> clazz) {
        return !Enum.class.isAssignableFrom(clazz) && !Modifier.isStatic(clazz.getModifiers())
                && (clazz.isAnonymousClass() || clazz.isLocalClass());
    }

    /** isInnerClass */
    public static boolean b(Class<?> clazz) {
        return clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers());
    }
}
