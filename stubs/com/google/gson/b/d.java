// Stand-in for Gson's internal Excluder (com.google.gson.internal.Excluder). It stays because
// the reflective factory reads the excluder's settings and checks, which Gson's Excluder keeps
// private; the fields start at Gson's defaults.
package com.google.gson.b;

import com.google.gson.ExclusionStrategy;
import com.google.gson.annotations.Since;
import com.google.gson.annotations.Until;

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
    public List<ExclusionStrategy> f = Collections.emptyList();
    // deserialization strategies
    public List<ExclusionStrategy> g = Collections.emptyList();

    /** excludeClass: the class's version, inner class, anonymous or local class. */
    public boolean a(Class<?> clazz, boolean serialize) {
        if (b != -1.0 && !a(clazz.getAnnotation(Since.class), clazz.getAnnotation(Until.class))) {
            return true;
        }
        return (!d && b(clazz)) || a(clazz);
    }

    /** isValidVersion: since is inclusive, until exclusive. */
    public boolean a(Since since, Until until) {
        return (since == null || since.value() <= b) && (until == null || until.value() > b);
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
