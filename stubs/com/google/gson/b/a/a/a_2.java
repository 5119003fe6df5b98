// Stand-in for Gson's internal ISO8601Utils, handing on to
// com.google.gson.internal.bind.util.ISO8601Utils.
package com.google.gson.b.a.a;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public final class a_2 {
    private a_2() {
    }

    /** parse */
    public static Date a(String date, ParsePosition pos) throws ParseException {
        return ISO8601Utils.parse(date, pos);
    }
}
