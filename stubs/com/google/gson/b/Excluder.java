// Stand-in for Gson's internal Excluder (com.google.gson.internal.Excluder). It stays because
// the reflective factory reads the excluder's settings and checks, which Gson's Excluder keeps
// private. It is not named com.google.gson.internal.Excluder, which would shadow the class that
// Gson itself loads; the fields start at Gson's defaults.
package com.google.gson.b;

import com.google.gson.ExclusionStrategy;
import com.google.gson.annotations.Since;
import com.google.gson.annotations.Until;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

public final class Excluder {
    // version, -1.0 for none
    public double version = -1.0;
    // a field with any of these modifiers is excluded
    public int modifiers = Modifier.TRANSIENT | Modifier.STATIC;
    // serialize inner classes
    public boolean serializeInnerClasses = true;
    // require @Expose
    public boolean requireExpose;
    // serialization strategies
    public List<ExclusionStrategy> serializationStrategies = Collections.emptyList();
    // deserialization strategies
    public List<ExclusionStrategy> deserializationStrategies = Collections.emptyList();

    /** The class's version, inner class, anonymous or local class. */
    public boolean excludeClass(Class<?> clazz, boolean serialize) {
        if (version != -1.0 && !isValidVersion(clazz.getAnnotation(Since.class),
                clazz.getAnnotation(Until.class))) {
            return true;
        }
        // The strategy lists are not consulted, where Gson's excludeClass also asks each
        // strategy's shouldSkipClass.
        return (!serializeInnerClasses && isInnerClass(clazz)) || isAnonymousOrNonStaticLocal(clazz);
    }

    /** Since is inclusive, until exclusive. */
    public boolean isValidVersion(Since since, Until until) {
        return (since == null || since.value() <= version) && (until == null || until.value() > version);
    }

    public static boolean isAnonymousOrNonStaticLocal(Class<?> clazz) {
        return !Enum.class.isAssignableFrom(clazz) && !Modifier.isStatic(clazz.getModifiers())
                && (clazz.isAnonymousClass() || clazz.isLocalClass());
    }

    public static boolean isInnerClass(Class<?> clazz) {
        return clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers());
    }
}
