/*
 * Converts java.util.Date to and from JSON strings for Gson. The factory hands out a fresh adapter
 * whenever the requested raw type is exactly Date, and each adapter holds two medium date-time
 * formats. Reading maps a JSON null to null and otherwise tries the default-locale format, then
 * the US format, then ISO 8601. Writing always uses the US format, so the second parse step can
 * read it back on any device. Both directions lock the instance because the formats are mutable
 * and shared.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for Date. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives
 * this class state. DateFormat isn't thread safe either, so this class has
 * to synchronize its read and write methods.
 */
public final class DateTypeAdapter extends TypeAdapter
{

    /**
     * A new adapter is created per request, so each instance owns its own pair of formats. Only
     * exactly Date.class matches, so subclasses of Date are not handled here and get null.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @SuppressWarnings("unchecked")
        // we use a runtime check to make sure the 'T's equal
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken)
        {
            return (TypeAdapter<T>) (typeToken.getRawType() == Date.class ? new DateTypeAdapter() : null);
        }
    };

    // US-locale format, used for writing and as a parse fallback
    private final DateFormat enUsFormat;
    // default-locale format, tried first when parsing
    private final DateFormat localFormat;

    public DateTypeAdapter()
    {
        this.enUsFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
        this.localFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    @Override
    public Date read(JsonReader in) throws IOException
    {
        // A JSON null is consumed so the reader moves past it. Any other token is read as a
        // string, and nextString throws for objects and arrays.
        if (in.peek() == JsonToken.NULL)
        {
            in.nextNull();
            return null;
        }
        return deserializeToDate(in.nextString());
    }

    /**
     * The parsers are tried in a fixed order: default locale, then US, then the last parser
     * starting at position 0. Only when all three fail is a JsonSyntaxException thrown, and it
     * carries the input text.
     */
    private synchronized Date deserializeToDate(String date)
    {
        try
        {
            // DateFormat.parse reads a date from the start of the text and ignores what follows,
            // so an input only needs to begin with a matching date.
            return localFormat.parse(date);
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            return enUsFormat.parse(date);
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            // ISO8601Utils.parse reports its own failures as ParseException, which is what this
            // catch relies on.
            return ISO8601Utils.parse(date, new ParsePosition(0));
        }
        catch (ParseException e)
        {
            throw new JsonSyntaxException(date, e);
        }
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException
    {
        // The raw TypeAdapter signature passes Object. A non-Date value fails the cast with
        // ClassCastException, while null reaches the null branch.
        write(out, (Date) value);
    }

    private synchronized void write(JsonWriter out, Date value) throws IOException
    {
        if (value == null)
        {
            out.nullValue();
            return;
        }
        // Output always uses the US format, so the written text does not depend on the device
        // locale. The second parse attempt reads it back.
        String dateFormatAsString = enUsFormat.format(value);
        out.value(dateFormatAsString);
    }
}
