/*
 * Builds a JSON adapter for any non-primitive class by binding each of its instance fields, and
 * those of its superclasses, to one or more JSON names. create gets an instance factory from the
 * ConstructorConstructor and a name-to-BoundField map from getBoundFields. getBoundFields walks
 * the class chain up to Object, filters every field per direction through includeField, names it
 * through getFieldNames and picks its adapter. Adapter reads a JSON object by looking each key up
 * in that map, and writes by walking the map in insertion order. The map is built once per create
 * call and afterwards only read.
 */
package com.google.gson.b.a;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.google.gson.annotations.Until;
import com.google.gson.b.Excluder;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.GsonTypes;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type adapter factory that reflects over the fields of a class.
 */
public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory
{
    private final ConstructorConstructor constructorConstructor;
    private final FieldNamingStrategy fieldNamingPolicy;
    /**
     * Its flags, modifier mask and strategy lists are read directly by includeField.
     */
    private final Excluder excluder;
    private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

    public ReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor,
                                        FieldNamingStrategy fieldNamingPolicy, Excluder excluder,
                                        JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory)
    {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
        this.jsonAdapterFactory = jsonAdapterFactory;
    }

    // true when the field takes part in serialization (or deserialization)
    private boolean includeField(Field f, boolean serialize)
    {
        // The checks run in order, and the first one that matches excludes the field for this
        // direction.
        if (excluder.excludeClass(f.getType(), serialize))
        {
            // This tests the field's declared type, not the class that declares the field.
            return false;
        }
        // A field is dropped if any of its modifier bits overlaps the mask.
        if ((excluder.modifiers & f.getModifiers()) != 0)
        {
            return false;
        }
        // A version of -1.0 turns the @Since/@Until check off, so those annotations are then
        // ignored.
        if (excluder.version != -1.0
                && !excluder.isValidVersion(f.getAnnotation(Since.class), f.getAnnotation(Until.class)))
        {
            return false;
        }
        // Synthetic fields, such as an inner class's reference to its enclosing instance, are
        // never bound.
        if (f.isSynthetic())
        {
            return false;
        }
        if (excluder.requireExpose)
        {
            Expose expose = f.getAnnotation(Expose.class);
            // When this filter is on, a field without the annotation is excluded in both
            // directions.
            if (expose == null || (serialize ? !expose.serialize() : !expose.deserialize()))
            {
                return false;
            }
        }
        // Fields of inner-class type depend on the serializeInnerClasses flag, while fields of
        // anonymous or local class type are always dropped.
        if ((!excluder.serializeInnerClasses && Excluder.isInnerClass(f.getType()))
                || Excluder.isAnonymousOrNonStaticLocal(f.getType()))
        {
            return false;
        }
        // The strategy list is picked per direction, and one FieldAttributes is built only when
        // that list is non-empty, then shared by every strategy in it.
        List<ExclusionStrategy> strategies = serialize ? excluder.serializationStrategies
                : excluder.deserializationStrategies;
        if (!strategies.isEmpty())
        {
            FieldAttributes fieldAttributes = new FieldAttributes(f);
            for (ExclusionStrategy strategy : strategies)
            {
                if (strategy.shouldSkipField(fieldAttributes))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Index 0 is always the primary name: the serialized name if the annotation is present,
     * otherwise the naming policy's name. Alternates follow in their declared order.
     */
    private List<String> getFieldNames(Field f)
    {
        SerializedName annotation = f.getAnnotation(SerializedName.class);
        if (annotation == null)
        {
            String name = fieldNamingPolicy.translateName(f);
            return Collections.singletonList(name);
        }
        String serializedName = annotation.value();
        String[] alternates = annotation.alternate();
        if (alternates.length == 0)
        {
            return Collections.singletonList(serializedName);
        }
        // With @SerializedName(value = "full_name", alternate = "name") the result is [full_name,
        // name], and getBoundFields binds the field once under each of these names.
        List<String> fieldNames = new ArrayList<>(alternates.length + 1);
        fieldNames.add(serializedName);
        for (String alternate : alternates)
        {
            fieldNames.add(alternate);
        }
        return fieldNames;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson context, TypeToken<T> type)
    {
        Class<? super T> raw = type.getRawType();

        // Primitive classes are not subtypes of Object, so null is returned here and another
        // factory has to handle them.
        if (!Object.class.isAssignableFrom(raw))
        {
            return null; // it's a primitive!
        }

        ObjectConstructor<T> constructor = constructorConstructor.get(type);
        // An IllegalArgumentException from a name clash in getBoundFields propagates out of
        // create, so no adapter is returned for that type.
        return new Adapter<T>(constructor, getBoundFields(context, type, raw));
    }

    /**
     * A LinkedHashMap keeps the insertion order, so fields are written subclass first and in
     * declaration order, then superclass fields. Interfaces get an empty map.
     */
    private Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type, Class<?> raw)
    {
        Map<String, BoundField> result = new LinkedHashMap<>();
        if (raw.isInterface())
        {
            // An interface yields an empty map, so its adapter writes {} and skips every key it
            // reads.
            return result;
        }

        // The starting type is kept for the error message, because type and raw are reassigned as
        // the loop climbs the hierarchy.
        Type declaredType = type.getType();
        while (raw != Object.class)
        {
            // getDeclaredFields returns static and private fields too, so all filtering rests on
            // includeField.
            Field[] fields = raw.getDeclaredFields();
            for (Field field : fields)
            {
                // A field excluded in both directions is skipped and is never made accessible.
                boolean serialize = includeField(field, true);
                boolean deserialize = includeField(field, false);
                if (!serialize && !deserialize)
                {
                    continue;
                }
                field.setAccessible(true);
                // Resolving against the current type turns type variables into concrete types: a
                // field of type T in Box<T>, reached through a subclass of Box<String>, resolves
                // to String.
                Type fieldType = GsonTypes.resolve(type.getType(), raw, field.getGenericType());
                List<String> fieldNames = getFieldNames(field);
                BoundField previous = null;
                for (int i = 0, size = fieldNames.size(); i < size; ++i)
                {
                    String name = fieldNames.get(i);
                    if (i != 0)
                    {
                        // Alternate names are only accepted on read; writing uses the primary name
                        // only.
                        serialize = false; // only serialize the default name
                    }
                    // The token, primitive flag and adapter are recomputed for each name, but they
                    // are the same for all names of one field.
                    TypeToken fieldTypeToken = TypeToken.get(fieldType);
                    boolean isPrimitive = Primitives.isPrimitive(fieldTypeToken.getRawType());
                    JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
                    TypeAdapter mapped = null;
                    // An adapter from the annotation takes precedence, and the context lookup is
                    // only the fallback.
                    if (annotation != null)
                    {
                        mapped = JsonAdapterAnnotationTypeAdapterFactory.getTypeAdapter(
                                constructorConstructor, context, fieldTypeToken, annotation);
                    }
                    // Records whether the annotation actually produced an adapter;
                    // TypeAdapterBoundField uses it to decide whether writing goes through the
                    // runtime-type wrapper.
                    boolean jsonAdapterPresent = mapped != null;
                    if (mapped == null)
                    {
                        mapped = context.getAdapter(fieldTypeToken);
                    }
                    // put replaces any earlier entry with the same key, including an entry from
                    // another field or a superclass. For example, a subclass and its superclass
                    // both binding "id" would collide here.
                    BoundField replaced = result.put(name, new TypeAdapterBoundField(name, serialize,
                            deserialize, field, jsonAdapterPresent, mapped, context, fieldTypeToken,
                            isPrimitive));
                    // Only the first replaced entry is kept, for the message. For a field whose
                    // names are [x, x], the second put replaces the first, previous becomes that
                    // entry and the check below throws.
                    if (previous == null)
                    {
                        previous = replaced;
                    }
                }
                // The map has already been overwritten at this point, but the exception aborts the
                // whole adapter creation.
                if (previous != null)
                {
                    throw new IllegalArgumentException(declaredType
                            + " declares multiple JSON fields named " + previous.name);
                }
            }
            // Moves to the generic superclass, resolved against the current type, so inherited
            // generic fields get concrete types.
            type = TypeToken.get(GsonTypes.resolve(type.getType(), raw,
                    raw.getGenericSuperclass()));
            // The loop ends when raw reaches Object; for a class that extends Object directly, the
            // body runs once.
            raw = type.getRawType();
        }
        return result;
    }

    /**
     * There is one entry per JSON name. Alternate names share the field but are never written.
     */
    abstract static class BoundField
    {
        // JSON name of the field
        final String name;
        // whether the field is written
        final boolean serialized;
        // whether the field is read
        final boolean deserialized;

        protected BoundField(String name, boolean serialized, boolean deserialized)
        {
            this.name = name;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }

        /**
         * Decides whether the field appears at all in the written object; Adapter writes the name
         * only when this returns true.
         */
        abstract boolean writeField(Object value) throws IllegalAccessException;

        /**
         * Writes only the value, because Adapter has already written the name.
         */
        abstract void write(JsonWriter writer, Object value)
                throws IOException, IllegalAccessException;

        /**
         * Reads exactly one JSON value and stores it into the given instance; Adapter calls it
         * only for entries marked deserialized.
         */
        abstract void read(JsonReader reader, Object value)
                throws IOException, IllegalAccessException;
    }

    public static final class Adapter<T> extends TypeAdapter<T>
    {
        /**
         * Creates the empty instance that read then fills field by field.
         */
        private final ObjectConstructor<T> constructor;
        /**
         * The map from getBoundFields, used for name lookup on read and for field order on write.
         */
        private final Map<String, BoundField> boundFields;

        Adapter(ObjectConstructor<T> objectConstructor, Map<String, BoundField> boundFields)
        {
            this.constructor = objectConstructor;
            this.boundFields = boundFields;
        }

        @Override
        public T read(JsonReader reader) throws IOException
        {
            // For a JSON null, null is returned without constructing an instance.
            if (reader.peek() == JsonToken.NULL)
            {
                reader.nextNull();
                return null;
            }

            // The instance is created before beginObject. Input that is not an object, such as a
            // bare string, therefore fails in beginObject with an IllegalStateException, which the
            // catch below turns into a JsonSyntaxException.
            T instance = constructor.construct();

            try
            {
                reader.beginObject();
                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    BoundField field = boundFields.get(name);
                    // Unknown names and fields that are not read are skipped, so extra keys in the
                    // input are tolerated.
                    if (field == null || !field.deserialized)
                    {
                        reader.skipValue();
                    }
                    else
                    {
                        // Keys are applied in input order, so a repeated key, or a primary and an
                        // alternate name for one field, leaves the last value. With the names
                        // full_name and name on one field, {"full_name":"a","name":"b"} stores b.
                        field.read(reader, instance);
                    }
                }
            }
            catch (IllegalStateException e)
            {
                throw new JsonSyntaxException(e);
            }
            catch (IllegalAccessException e)
            {
                // Fields were made accessible when they were bound, so an access failure is
                // treated as an assertion.
                throw new AssertionError(e);
            }
            reader.endObject();
            return instance;
        }

        @Override
        public void write(JsonWriter writer, T value) throws IOException
        {
            if (value == null)
            {
                writer.nullValue();
                return;
            }

            writer.beginObject();
            try
            {
                // Entries for alternate names carry serialized false, so writeField keeps each
                // field to a single key.
                for (BoundField boundField : boundFields.values())
                {
                    if (boundField.writeField(value))
                    {
                        // The name must be written before the value.
                        writer.name(boundField.name);
                        boundField.write(writer, value);
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
            writer.endObject();
        }
    }
}
