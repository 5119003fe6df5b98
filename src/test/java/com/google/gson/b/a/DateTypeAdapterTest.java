/*
 * Checks DateTypeAdapter.FACTORY through a Gson instance. Dates are written in the US medium
 * date-time form, and they are read back from that form, from the default locale's form and from
 * an ISO 8601 string, while unreadable text fails with the text as its message.
 */
package com.google.gson.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateTypeAdapterTest {
    private static final Date DATE = new Date(1709633730000L); // 2024-03-05T10:15:30Z
    /**
     * Captured when JUnit creates the test instance, before setUp changes the default, so tearDown
     * restores the locale the run began with.
     */
    private final Locale locale = Locale.getDefault();
    private Gson gson;

    @Before
    public void setUp() {
        // A default locale other than US, so the US form is only read by the second parser.
        Locale.setDefault(Locale.GERMANY);
        gson = new GsonBuilder().registerTypeAdapterFactory(DateTypeAdapter.FACTORY).create();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String quoted(DateFormat format) {
        return '"' + format.format(DATE) + '"';
    }

    @Test
    public void writesUsFormAndReadsEveryForm() {
        String us = quoted(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US));
        assertEquals(us, gson.toJson(DATE));
        assertEquals(DATE, gson.fromJson(us, Date.class));
        // With the default locale set to Germany in setUp, this form differs from the US form
        // written above.
        assertEquals(DATE, gson.fromJson(quoted(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)), Date.class));
        assertEquals(DATE, gson.fromJson("\"2024-03-05T10:15:30Z\"", Date.class));
        assertNull(gson.fromJson("null", Date.class));
    }

    @Test
    public void unparsableTextThrowsWithText() {
        JsonSyntaxException e = assertThrows(JsonSyntaxException.class,
                () -> gson.fromJson("\"not a date\"", Date.class));
        assertEquals("not a date", e.getMessage());
    }
}
