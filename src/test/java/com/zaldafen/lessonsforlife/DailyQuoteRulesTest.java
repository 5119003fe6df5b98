package com.zaldafen.lessonsforlife;

import android.graphics.BitmapFactory;

import com.caldemex.AppUtils;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.*;

public class DailyQuoteRulesTest extends AppTestBase {
    static String zip(int s) {
        return new File(SAMPLE, String.format("dailyQuotes/%02d-10-2026.zip", s + 1)).getPath();
    }

    static File cached(int daysAgo) {
        return new File(SharedStaticFields.cachePath + "/DailyQuotes/" + daysAgo(daysAgo));
    }

    /** The first quote's text of a day in the cache, or of a sample zip. */
    static String text(File day) throws IOException {
        return new String(Files.readAllBytes(new File(day, "0.txt").toPath()), "UTF-8");
    }

    String sampleText(int s) throws IOException {
        File to = new File(temp.getRoot(), "sample" + s);
        AppUtils.unzip(zip(s), to.getPath());
        return text(to);
    }

    DailyQuoteEngine engine() throws Exception {
        return SharedStaticFields.engine = new DailyQuoteEngine(app);
    }

    @Test
    public void aCachedDayIsKeptOnlyWhenWholeAndNothingLoadsPastTheMaxDate() throws Exception {
        dailyQuotes(2);
        dailyZip(daysAgo(2), 2);
        AppUtils.unzip(zip(5), cached(0).getPath());
        Files.write(new File(cached(0), "2.jpg").toPath(), new byte[]{1, 2, 3});
        AppUtils.unzip(zip(7), cached(1).getPath());
        DailyQuoteEngine engine = engine();
        waitFor(() -> engine.maxDate.equals(engine.lastDownloadedDate));
        engine.loadQuotes(3);

        assertEquals(sampleText(0), text(cached(0)));
        assertNotNull(BitmapFactory.decodeFile(new File(cached(0), "2.jpg").getPath()));
        assertEquals(sampleText(7), text(cached(1)));
        assertFalse(cached(2).exists());
    }

    @Test
    public void missingDaysTakeUnusedBackupsOlderThanAMonth() throws Exception {
        dailyZip(daysAgo(0), 0);
        for (int s = 1; s <= 3; s++) {
            dailyZip(daysAgo(34 - s), s);
        }
        dailyZip(daysAgo(30), 9);
        config("DAILY_QUOTES_MAX_DATE", daysAgo(33));
        DailyQuoteEngine engine = engine();
        // Showing the day before yesterday makes the prefetcher fill the day before it too.
        engine.loadImage(new SimpleDateFormat("dd-MM-yyyy").parse(daysAgo(2)), 0);
        waitFor(() -> engine.lastDownloadedDate.before(engine.currentDate));
        assertEquals(new HashSet<>(Arrays.asList(sampleText(1), sampleText(2), sampleText(3))),
                new HashSet<>(Arrays.asList(text(cached(1)), text(cached(2)), text(cached(3)))));
        engine.stop();

        // Without dates older than a month there is nothing to fall back on.
        AppUtils.getInstance().deleteRecursively(cached(0).getParentFile());
        config("DAILY_QUOTES_MAX_DATE", daysAgo(30));
        try {
            engine().loadImage(new SimpleDateFormat("dd-MM-yyyy").parse(daysAgo(1)), 0);
            fail();
        } catch (IOException expected) {
            assertEquals("Cannot tolerate fault", expected.getMessage());
        }
    }

    @Test
    public void dateKeysTellEveryDayAndQuoteApart() {
        Calendar day = Calendar.getInstance();
        day.set(2019, Calendar.DECEMBER, 31, 0, 0, 0);
        Calendar late = (Calendar) day.clone();
        late.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(new DateKey(day.getTime(), 3), new DateKey(late.getTime(), 3));
        HashSet<DateKey> keys = new HashSet<>();
        for (int n = 0; n < 3 * 366; n++, day.add(Calendar.DATE, 1)) {
            for (int quote = 0; quote < 5; quote++) {
                assertTrue(keys.add(new DateKey(day.getTime(), quote)));
            }
        }
    }
}
