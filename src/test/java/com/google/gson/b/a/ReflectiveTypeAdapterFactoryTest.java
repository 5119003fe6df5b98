/*
 * Drives ReflectiveTypeAdapterFactory through a real Gson, limited to the nested test classes. The
 * tests check field order, the exclusion of transient and static fields, alternate names on read,
 * the skipping of unknown keys, runtime-type writing of a subclass held in a base-class field, and
 * the error for two fields that share a JSON name.
 */
package com.google.gson.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.b.Excluder;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;

import org.junit.Test;

public class ReflectiveTypeAdapterFactoryTest {
    static class Base {
        String id;
    }

    static class Sub extends Base {
        @SerializedName(value = "full_name", alternate = "name")
        String fullName;
        int count;
        transient int cache;
        static int instances;
    }

    static class Holder {
        Base base;
    }

    static class Clash {
        @SerializedName("x")
        int a;
        int x;
    }

    // The reflective factory takes every non-primitive type, and a real Gson asks registered
    // factories before its own, so it is handed only this test's classes.
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
        // IDENTITY naming keeps unannotated JSON names equal to the Java field names, such as
        // count and id.
        final ReflectiveTypeAdapterFactory objects = new ReflectiveTypeAdapterFactory(
                new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList()),
                FieldNamingPolicy.IDENTITY, new Excluder(), new JsonAdapterAnnotationTypeAdapterFactory());

        @Override
        public <T> TypeAdapter<T> create(Gson g, TypeToken<T> type) {
            // Other types, such as String and int, get null here and fall through to Gson's
            // built-in adapters.
            return type.getRawType().getEnclosingClass() == ReflectiveTypeAdapterFactoryTest.class
                    ? objects.create(g, type) : null;
        }
    }).create();

    @Test
    public void writesAndReadsFields() {
        Sub sub = new Sub();
        sub.id = "b";
        sub.fullName = "x";
        sub.count = 2;
        sub.cache = 5;
        Sub.instances = 1;
        // Sub's own fields come before the inherited id, and cache and instances are absent.
        assertEquals("{\"full_name\":\"x\",\"count\":2,\"id\":\"b\"}", gson.toJson(sub));

        Sub read = gson.fromJson("{\"name\":\"y\",\"count\":3,\"id\":\"z\",\"cache\":9,\"extra\":[1,{\"k\":2}]}", Sub.class);
        // fullName comes from the alternate name, cache stays 0 although the input has 9, and the
        // unknown extra key with its nested value is skipped.
        assertEquals("y|3|z|0", read.fullName + "|" + read.count + "|" + read.id + "|" + read.cache);
    }

    @Test
    public void writesASubclassInABaseClassFieldWhole() {
        Sub sub = new Sub();
        sub.id = "b";
        sub.fullName = "x";
        Holder holder = new Holder();
        holder.base = sub;
        assertEquals("{\"base\":{\"full_name\":\"x\",\"count\":0,\"id\":\"b\"}}", gson.toJson(holder));
    }

    @Test
    public void twoFieldsUnderOneNameThrow() {
        // Field a is named x by its annotation and field x keeps its own name, so both bind to x.
        assertThrows(IllegalArgumentException.class, () -> gson.getAdapter(Clash.class));
    }
}
