/*
 * Calls dailyQuotes(2), starts Main2Activity through startDailyQuotes() and checks that the first
 * screen shows a quote image, the count "1 of 5" and today's date formatted as "EEE, MMM d" in the
 * US locale.
 */
package com.zaldafen.lessonsforlife;

import android.widget.ImageView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestBase {
    @Test
    public void startLandsOnTodaysFirstQuote() throws Exception {
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();

        assertNotNull(((ImageView) main.findViewById(R.id.QuoteImageView)).getDrawable());
        assertEquals("1 of 5", text(main, R.id.imageCountTextView).toString());
        assertEquals(new SimpleDateFormat("EEE, MMM d", Locale.US).format(new Date()), text(main, R.id.dateTextView).toString());
    }
}
