package com.google.gson.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.o;
import com.google.gson.p;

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
public final class c extends o
{

    /**
     * A new adapter is created per request, so each instance owns its own pair of formats. Only
     * exactly Date.class matches, so subclasses of Date are not handled here and get null.
     */
    public static final p a = new p()
    {
        @SuppressWarnings("unchecked")
        // we use a runtime check to make sure the 'T's equal
        public <T> o<T> a(com.google.gson.e gson, com.google.gson.c.a_2<T> typeToken)
        {
            return (o<T>) (typeToken.a == Date.class ? new c() : null);
        }
    };

    // US-locale format, used for writing and as a parse fallback
    private final DateFormat b;
    // default-locale format, tried first when parsing
    private final DateFormat c;

    public c()
    {
        this.b = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
        this.c = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    @Override
    public Date a(com.google.gson.stream.a_2 in)
    {
        if (in.f() == com.google.gson.stream.b_2.NULL)
        {
            in.k();
            return null;
        }
        return a(in.i());
    }

    /**
     * The parsers are tried in a fixed order: default locale, then US, then the last parser
     * starting at position 0. Only when all three fail is a JsonSyntaxException thrown, and it
     * carries the input text.
     */
    private synchronized Date a(String date)
    {
        try
        {
            return c.parse(date);
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            return b.parse(date);
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            return com.google.gson.b.a.a.a_2.a(date, new ParsePosition(0));
        }
        catch (ParseException e)
        {
            throw new JsonSyntaxException(date, e);
        }
    }

    @Override
    public void a(com.google.gson.stream.c out, Object value) throws IOException
    {
        a(out, (Date) value);
    }

    private synchronized void a(com.google.gson.stream.c out, Date value) throws IOException
    {
        if (value == null)
        {
            out.e();
            return;
        }
        // Output always uses the US format, so the written text does not depend on the device
        // locale. The second parse attempt reads it back.
        String dateFormatAsString = b.format(value);
        out.b(dateFormatAsString);
    }
}
