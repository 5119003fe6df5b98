/*
 * Tests the rules of DailyQuoteEngine: which cached days it keeps or rebuilds, how it fills a
 * missing day from an unused archive older than a month, which errors it raises when a day cannot
 * be filled, and how callers blocked on the download lock resume. Each test places archives and
 * cache folders by days ago, builds a fresh engine, waits for its background work where needed,
 * and then checks the files it left in the cache. The last test checks DateKey equality and
 * hashing on its own.
 */
package com.zaldafen.lessonsforlife;

import android.graphics.BitmapFactory;

import com.caldemex.AppUtils;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.Assert.*;

public class DailyQuoteRulesTest extends AppTestBase {
    /**
     * Sample s is the archive named for day s + 1, so zip(5) is "06-10-2026.zip"; %02d pads single
     * digits.
     */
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

    /**
     * Each sample unzips into its own folder, so the expected text is read the same way as a
     * cached day's text.
     */
    String sampleText(int s) throws IOException {
        File to = new File(temp.getRoot(), "sample" + s);
        AppUtils.unzip(zip(s), to.getPath());
        return text(to);
    }

    /**
     * The engine is also stored in SharedStaticFields.engine, so code that reads that field uses
     * the engine under test.
     */
    DailyQuoteEngine engine() throws Exception {
        return SharedStaticFields.engine = new DailyQuoteEngine(app);
    }

    @Test
    public void aCachedDayIsKeptOnlyWhenWholeAndNothingLoadsPastTheMaxDate() throws Exception {
        dailyQuotes(2);
        dailyZip(daysAgo(2), 2);
        AppUtils.unzip(zip(5), cached(0).getPath());
        // Three bytes over 2.jpg leave today's cached day incomplete, so it must not count as
        // whole.
        Files.write(new File(cached(0), "2.jpg").toPath(), new byte[]{1, 2, 3});
        AppUtils.unzip(zip(7), cached(1).getPath());
        DailyQuoteEngine engine = engine();
        // Only once background downloading has reached maxDate is the cache state stable enough to
        // check.
        waitFor(() -> engine.maxDate.equals(engine.lastDownloadedDate));
        engine.loadQuotes(3);

        // Today's folder must hold sample 0 from its archive rather than the preloaded sample 5,
        // so the broken day was rebuilt.
        assertEquals(sampleText(0), text(cached(0)));
        assertNotNull(BitmapFactory.decodeFile(new File(cached(0), "2.jpg").getPath()));
        // Yesterday's folder was whole, so its sample 7 stays, even though a different archive
        // exists for that date.
        assertEquals(sampleText(7), text(cached(1)));
        assertFalse(cached(2).exists());
    }

    @Test
    public void missingDaysTakeUnusedBackupsOlderThanAMonth() throws Exception {
        dailyZip(daysAgo(0), 0);
        // s = 1..3 puts samples 1, 2 and 3 at 33, 32 and 31 days ago, all older than a month;
        // sample 9 sits at exactly 30 days.
        for (int s = 1; s <= 3; s++) {
            dailyZip(daysAgo(34 - s), s);
        }
        dailyZip(daysAgo(30), 9);
        config("DAILY_QUOTES_MAX_DATE", daysAgo(33));
        DailyQuoteEngine engine = engine();
        // Showing the day before yesterday makes the prefetcher fill the day before it too.
        engine.loadImage(new SimpleDateFormat("dd-MM-yyyy").parse(daysAgo(2)), 0);
        // The prefetcher has finished once lastDownloadedDate has moved before currentDate.
        waitFor(() -> engine.lastDownloadedDate.before(engine.currentDate));
        // The sets are compared because the test does not fix which backup fills which day; sample
        // 9 must not be among them.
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
    public void daysThatNothingCanFillFailInsteadOfLoadingForever() throws Exception {
        // Today's archive is corrupt: it is fetched three times, then reported.
        File corrupt = new File(bucket, "dailyQuotes/" + daysAgo(0) + ".zip");
        corrupt.getParentFile().mkdirs();
        Files.write(corrupt.toPath(), new byte[]{1, 2, 3});
        config("DAILY_QUOTES_MAX_DATE", daysAgo(31));
        DailyQuoteEngine engine = engine();
        // With the prefetcher cancelled, only the explicit loadImage calls below touch the
        // archives.
        engine.prefetcher.cancel();
        Date today = engine.getToday(), yesterday = new SimpleDateFormat("dd-MM-yyyy").parse(daysAgo(1));
        assertEquals("Corrupt archive: /" + daysAgo(0) + ".zip", thrownWithin(() -> engine.loadImage(today, 0)).getMessage());

        // Yesterday is missing, and the one backup position was used before.
        dailyZip(daysAgo(0), 0);
        // Setting key "0" in "lfl.engine" marks that backup position as used, so yesterday has
        // nothing left to take.
        app.getSharedPreferences("lfl.engine", 0).edit().putBoolean("0", true).commit();
        assertEquals("Cannot tolerate fault", thrownWithin(() -> engine.loadImage(yesterday, 0)).getMessage());

        // A cached image that no longer decodes, with no download running.
        Files.write(new File(cached(0), "3.jpg").toPath(), new byte[]{1, 2, 3});
        // startsWith is used because the message continues past this prefix.
        assertTrue(thrownWithin(() -> engine.loadImage(today, 3)).getMessage().startsWith("Corrupt image: "));
    }

    @Test
    public void everyCallerWaitingOnADownloadGoesOn() throws Exception {
        dailyQuotes(1);
        DailyQuoteEngine engine = engine();
        waitFor(() -> engine.maxDate.equals(engine.lastDownloadedDate));
        // With 1.jpg moved aside, loadImage cannot serve quote 1 from the cache and has to wait on
        // the download.
        File image = new File(cached(0), "1.jpg"), aside = new File(cached(0), "aside");
        assertTrue(image.renameTo(aside));
        // The test holds downloadLock itself, so both callers block until it is released.
        ReentrantLock download = (ReentrantLock) field(engine, "downloadLock");
        download.lock();
        List<Thread> callers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread caller = new Thread(() -> {
                try {
                    engine.loadImage(engine.getToday(), 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            caller.start();
            callers.add(caller);
        }
        waitFor(() -> callers.stream().allMatch(caller -> caller.getState() == Thread.State.WAITING));
        // The image goes back before unlocking, so the woken callers find it in the cache.
        assertTrue(aside.renameTo(image));
        download.unlock();
        // Nothing is left to download, so this call only takes the lock and wakes the callers.
        engine.loadQuotes(1);
        for (Thread caller : callers) {
            // A caller still alive after ten seconds was never woken.
            caller.join(10000);
            assertFalse(caller.isAlive());
        }
    }

    @Test
    public void dateKeysTellEveryDayAndQuoteApart() {
        Calendar day = Calendar.getInstance();
        // set() keeps the current milliseconds, and the key is expected to ignore that along with
        // the hour.
        day.set(2019, Calendar.DECEMBER, 31, 0, 0, 0);
        Calendar late = (Calendar) day.clone();
        late.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(new DateKey(day.getTime(), 3), new DateKey(late.getTime(), 3));
        HashSet<DateKey> keys = new HashSet<>();
        // 3 × 366 days from the last day of 2019 cross several year ends and a leap day; with 5
        // quotes each, all 5490 keys must be distinct.
        for (int n = 0; n < 3 * 366; n++, day.add(Calendar.DATE, 1)) {
            for (int quote = 0; quote < 5; quote++) {
                assertTrue(keys.add(new DateKey(day.getTime(), quote)));
            }
        }
    }
}
