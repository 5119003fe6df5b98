package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedThread;
import com.caldemex.FirebaseStorageUtil;
import com.caldemex.NoDiskSpaceException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

/**
 * Encapsulates the logic for downloading/caching quotes and images.
 */
final class DailyQuoteEngine implements DataUpdater {
    /**
     * True only when the screen is wider than 720 and taller than 1280; only then are downloaded
     * images passed through decodeScaledBitmap at screen size.
     */
    private final boolean isHighRes;
    private final int quotesPerDay = 5;
    private final FirebaseStorageUtil backend;
    private final Random random = new Random();
    private final SharedPreferences prefs;
    private final Date today;
    /**
     * Oldest date that gets loaded. Loading walks backwards one day at a time from today down to
     * this date, inclusive.
     */
    final Date maxDate;
    final Prefetcher prefetcher;
    /**
     * Pairs of (date, position) shown at least once. Stored as JSON under viewedQuotesKey and
     * written only by saveViewedQuotes.
     */
    private final HashSet<DateKey> viewedQuotes;
    private final String viewedQuotesKey = "VIEWED_QUOTES_SETTING";
    private final AppUtils appUtils = AppUtils.getInstance();
    Date currentDate = null;
    /**
     * Number of days already handled, counting back from today. The next loadQuotes call starts at
     * today minus this many days.
     */
    private int dayOffset = 0;
    /**
     * Volatile because the prefetcher and waitForFirstQuote read it without holding downloadLock.
     * It stays null until the first day has been handled.
     */
    volatile Date lastDownloadedDate = null;
    /**
     * Also used as a plain monitor, so that loadImage callers waiting on a download are woken when
     * loadQuotes finishes.
     */
    private final ReentrantLock downloadLock = new ReentrantLock();

    DailyQuoteEngine(final Context context) throws ParseException {
        Crashlytics.log("Engine");
        if (AppUtils.getScreenWidth() > 720 && AppUtils.getScreenHeight() > 1280) {
            isHighRes = true;
        } else {
            isHighRes = false;
        }

        Crashlytics.log("Using Firebase as backend");
        backend = new FirebaseStorageUtil("dailyQuotes");

        prefs = context.getSharedPreferences("lfl.engine", Context.MODE_PRIVATE);

        // Make quotes cache directory
        new File(SharedStaticFields.cachePath + "/DailyQuotes").mkdirs();

        // Truncate to local midnight so that stepping by whole days, and the equality test against
        // maxDate (parsed at midnight), line up.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        today = calendar.getTime();
        currentDate = (Date) today.clone();

        // Get maxDate from firebase remote config
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Throws ParseException if the remote value does not match dd-MM-yyyy, and the constructor
        // fails with it.
        maxDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(
                config.getString("DAILY_QUOTES_MAX_DATE", "configns:firebase")
        );
        // maxDate must not lie after today
        if (maxDate.after(today)) {
            Crashlytics.log("MAX: " + maxDate);
            throw new IllegalArgumentException(
                    "Max: " + maxDate.toString() + " > today: " + today.toString()
            );
        }

        // Launch prefetch
        prefetcher = new Prefetcher();
        // The prefetcher starts calling loadQuotes at once, while the rest of this constructor is
        // still running.
        new Thread(prefetcher).start();

        // Keep track of viewed quotes so we can track a new view separately
        Gson gson = new Gson();
        String jsonText = prefs.getString(viewedQuotesKey, null);
        // Gson returns null for a null string, so a first run with nothing stored falls through to
        // an empty set.
        HashSet<DateKey> saved = gson.fromJson(jsonText, new TypeToken<HashSet<DateKey>>() {
        }.getType());
        if (saved == null) {
            viewedQuotes = new HashSet<>();
            Crashlytics.log("NOT Found quotes viewed setting");
        } else {
            viewedQuotes = saved;
            Crashlytics.log("Found quotes viewed setting");
        }
    }

    /**
     * Gets today's date at midnight.
     *
     * @return A copy of today's date
     */
    final Date getToday() {
        Crashlytics.log("Engine getToday");
        return (Date) today.clone();
    }

    final void saveViewedQuotes() {
        Crashlytics.log("Engine commit");
        Gson gson = new Gson();
        String jsonText = gson.toJson(viewedQuotes);
        // apply() writes in the background, so the call returns before the value reaches disk.
        prefs.edit().putString(viewedQuotesKey, jsonText).apply();
    }

    final void stop() {
        Crashlytics.log("Halting engine");
        // Viewed quotes are saved before the prefetcher is cancelled.
        saveViewedQuotes();
        prefetcher.cancel();
    }

    /**
     * Downloads a set number of quotes, going back from the last loaded date, if they are not
     * already cached.
     *
     * @param count Maximum number of quotes to download at a time
     * @throws StorageException Firebase error
     * @throws IOException      File IO error
     */
    final void loadQuotes(int count) throws StorageException, IOException, NoDiskSpaceException {
        // Returns at once instead of queueing behind the other loader. loadImage calls this in a
        // loop until its file appears.
        if (downloadLock.isLocked()) {
            Crashlytics.log("Another thread is loading quotes.");
            return;
        }

        try {
            downloadLock.lock();

            // Nothing left once the last downloaded date has reached maxDate
            if (lastDownloadedDate != null && lastDownloadedDate.getTime() == maxDate.getTime()) {
                Crashlytics.log("Nothing to download");
                return;
            }

            Crashlytics.log("Loading previous 1 quotes");

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(today);

            // Skip the days that were already loaded
            calendar.add(Calendar.DATE, -dayOffset);
            Date date = calendar.getTime();

            // Stops on interrupt, when count runs out, or once the date passes below maxDate.
            while (!Thread.currentThread().isInterrupted() && count > 0 && !date.before(maxDate)) {
                boolean cached = isCached(date);

                if (!cached) {
                    Crashlytics.log("No cached copy exists. Download quotes");
                    try {
                        downloadZip(date);
                    } catch (StorageException e) {
                        e.printStackTrace();
                        if (!FirebaseStorageUtil.isObjectNotFound(e)) {
                            throw e;
                        }
                        // The quote is missing in storage, so substitute a random backup quote
                        Crashlytics.log("Quote does not exists. Get backup");

                        // Whole days between maxDate and today, less 30. For example, a maxDate
                        // 100 days back gives 70 choices: backups come only from maxDate up to
                        // maxDate plus 69 days, never from the newest 30 days.
                        int haveChoices = (int) (
                                (today.getTime() - maxDate.getTime()) / (
                                        24 * 60 * 60 * 1000L
                                )) - 30;

                        // If choices are less than 1, we got a problem
                        if (haveChoices <= 0) {
                            throw new IOException("Cannot tolerate fault");
                        }

                        Crashlytics.log("Getting backup for date: " + date);
                        final DateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        final String cachePath = SharedStaticFields.cachePath + "/DailyQuotes/";
                        File backupDir;
                        HashSet<Integer> drawn = new HashSet<>();
                        while (true) {
                            // Keeps drawing until one backup downloads, or every position was drawn
                            // in vain. Positions already used are stored in prefs under the position
                            // number itself.
                            if (drawn.size() == haveChoices) {
                                throw new IOException("Cannot tolerate fault");
                            }
                            final int pos = random.nextInt(haveChoices);
                            if (!drawn.add(pos)) {
                                continue;
                            }

                            // Skip positions that were already used as a backup
                            if (prefs.getBoolean(String.valueOf(pos), false)) {
                                continue;
                            }

                            // Calculate the date from that position
                            Calendar backupCal = Calendar.getInstance();
                            backupCal.setTime(maxDate);
                            backupCal.add(Calendar.DAY_OF_MONTH, pos);
                            Date backupDate = backupCal.getTime();

                            backupDir = new File(cachePath + format.format(backupDate));
                            // A backup date that already has a directory is cached for its own
                            // day, so it is passed over and another position is drawn.
                            if (!backupDir.exists()) {
                                // Try to download from this backup date. If we succeed, mark it as
                                // used and move it to the requested date's directory
                                try {
                                    downloadZip(backupDate);
                                } catch (StorageException reason) {
                                    reason.printStackTrace();
                                    if (!FirebaseStorageUtil.isObjectNotFound(reason)) {
                                        throw reason;
                                    }
                                    // This backup is missing too, try another one
                                    continue;
                                }

                                // Move this directory to its proper place for caching to work
                                File requestedQuoteDir = new File(cachePath + format.format(date));
                                // File.delete removes only a file or an empty directory; a
                                // directory with content makes this throw.
                                if (requestedQuoteDir.exists()) {
                                    if (!requestedQuoteDir.delete()) {
                                        throw new IOException("Failed to delete missing quote dir");
                                    }
                                }
                                // The backup content must sit under the requested date's key so
                                // that isCached and the image and quote lookups find it.
                                if (!backupDir.renameTo(requestedQuoteDir)) {
                                    throw new IOException("Failed to rename missing quote dir");
                                }

                                // Mark this backup quote as used
                                prefs.edit().putBoolean(String.valueOf(pos), true).apply();
                                break;
                            }
                        }
                    }
                }

                // A day counts against the budget whether it was cached, downloaded or filled from
                // a backup.
                count -= 1;
                // dayOffset advances together with lastDownloadedDate, so the next call resumes
                // one day further back.
                dayOffset += 1;
                lastDownloadedDate = date;

                calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, -1);
                date = calendar.getTime();
            }
        } finally {
            // Notify done locking
            downloadLock.unlock();
            synchronized (downloadLock) {
                downloadLock.notifyAll();
                Crashlytics.log("Notified download unlocked");
            }
        }
    }

    /**
     * A day is cached only if all five quotes have both a readable .txt and a decodable .jpg. The
     * image is decoded at 10x10 only to prove it is intact.
     */
    private static boolean isCached(final Date date) {
        Crashlytics.log("Checking if files are cached for date: " + date);
        final DateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        final String dateKey = format.format(date);
        File dir = new File(SharedStaticFields.cachePath + "/DailyQuotes/" + dateKey);

        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        for (int j = 0; j < 5; j++) {
            // Both the image and the text have to be cached
            File fileText = new File(dir + "/" + j + ".txt");
            if (!fileText.exists()) {
                return false;
            }

            try {
                // The text itself is discarded; the read only detects unreadable files.
                AppUtils.readFileToString(fileText);
            } catch (IOException e) {
                // File is corrupt
                e.printStackTrace();
                return false;
            }

            File fileImage = new File(dir + "/" + j + ".jpg");
            if (!fileImage.exists()) {
                return false;
            }

            // Check for integrity
            Bitmap image = AppUtils.decodeSampledFile(fileImage.toString(), 10, 10);
            if (image == null) {
                return false;
            }
        }

        Crashlytics.log("Files cached");
        return true;
    }

    /**
     * Download quotes and their images
     *
     * @param date Date to fetch quote
     */
    @SneakyThrows
    private void downloadZip(final Date date) throws StorageException, NoDiskSpaceException {
        LessonLog.i("lfl.engine", "Downloading zipped quotes for date: " + date);

        final DateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        final String dateKey = format.format(date);
        // The same name, dd-MM-yyyy.zip, is used for the remote object and for the local file.
        final String fileName = "/" + dateKey + ".zip";
        final String localPath = SharedStaticFields.cachePath + "/DailyQuotes" + fileName;
        final File localFile = new File(localPath);

        final String decompressDirPath = SharedStaticFields.cachePath + "/DailyQuotes/" + dateKey;
        final File decompressDir = new File(decompressDirPath);

        // Old output is cleared first so files from an earlier attempt do not mix with the new
        // archive.
        if (decompressDir.exists()) {
            appUtils.deleteRecursively(decompressDir);
        }

        if (localFile.exists()) {
            if (!localFile.delete()) {
                throw new IOException("Failed to delete file: " + localFile);
            }
        }

        LessonLog.i("lfl.engine", "Downloading " + fileName + " to " + localPath);

        Trace trace = FirebasePerformance.getInstance().newTrace("downloadZippedQuotes");
        trace.start();

        try {
            // Download again while the zip is corrupt, three times at most
            int attempts = 0;
            do {
                // An archive that fails validation is deleted and fetched again to the same local
                // path.
                if (attempts++ == 3 || (localFile.exists() && !localFile.delete())) {
                    throw new IOException("Corrupt archive: " + fileName);
                }
                backend.downloadFile(fileName, localPath);
            } while (!AppUtils.isValidZip(localFile));
        } catch (IOException | StorageException e) {
            // Disk-full errors become NoDiskSpaceException, which makes the prefetcher stop
            // instead of retrying.
            final NoDiskSpaceException disk = AppUtils.toNoDiskSpaceException(e);
            if (disk != null) {
                throw disk;
            } else {
                throw e;
            }
        }

        trace.stop();

        try {
            AppUtils.unzip(localPath, decompressDirPath);
        } catch (IOException e) {
            final NoDiskSpaceException disk = AppUtils.toNoDiskSpaceException(e);
            if (disk != null) {
                throw disk;
            } else {
                throw e;
            }
        }

        // Resize
        if (isHighRes) {
            for (int i = 0; i < quotesPerDay; i++) {
                final String path = decompressDirPath + "/" + i + ".jpg";
                AppUtils.decodeScaledBitmap(
                        path, AppUtils.getScreenWidth(), AppUtils.getScreenHeight()
                );
            }
        }
    }

    /**
     * Gets a previously cached quote image and marks it as viewed.
     *
     * @return The decoded image of the quote
     */
    final Bitmap getImage(Date date, int position) {
        // Each date holds exactly five quotes, numbered 0 to 4.
        if (position < 0 || position >= quotesPerDay) {
            Crashlytics.log("Invalid value: " + position);
            throw new IllegalArgumentException("Invalid value: " + position);
        }

        final String dateKey = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
        File fileImage = new File(SharedStaticFields.cachePath + "/DailyQuotes/" + dateKey + "/" + position + ".jpg");
        LessonLog.i("lfl.engine", "Retrieving image: " + fileImage);

        // Mark viewed
        if (!isViewed(date, position)) {
            markViewed(date, position);
        }

        return AppUtils.decodeSampledFile(
                fileImage.getAbsolutePath(), AppUtils.getScreenWidth(), AppUtils.getScreenHeight()
        );
    }

    /**
     * Gets a quote from the cache. If unavailable, it blocks the caller until it is available
     *
     * @param date The date to fetch quote
     * @param position The quote id to fetch
     * @return The image belonging to date
     * @throws StorageException       Any firebase storage exception
     * @throws IOException            IO errors
     * @throws InterruptedException   Interrupted while waiting for the download
     * @throws NoDiskSpaceException   No room left to store the download
     */
    final Bitmap loadImage(Date date, int position)
            throws StorageException, IOException, InterruptedException, NoDiskSpaceException {
        if (position < 0 || position >= quotesPerDay) {
            Crashlytics.log("Invalid value: " + position);
            throw new IllegalArgumentException("Invalid value: " + position);
        }

        final String dateKey = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
        File fileImage = new File(SharedStaticFields.cachePath + "/DailyQuotes/" + dateKey + "/" + position + ".jpg");
        LessonLog.i("lfl.engine", "Retrieving image: " + fileImage);

        // Wait while another thread is downloading
        while (!fileImage.exists() && downloadLock.isLocked()) {
            synchronized (downloadLock) {
                if (downloadLock.isLocked()) {
                    downloadLock.wait();
                }
            }
        }

        // Download quotes until this one exists
        while (!fileImage.exists()) {
            // Each call handles one more day backwards, until the requested date is on disk.
            loadQuotes(1);
        }

        Bitmap quoteImage;
        // Retries until the decode succeeds; the file can exist before it is fully written. A
        // decode that fails while no download runs is final: the file is corrupt.
        while (true) {
            final boolean downloading = downloadLock.isLocked();
            quoteImage = AppUtils.decodeSampledFile(
                    fileImage.getAbsolutePath(), AppUtils.getScreenWidth(), AppUtils.getScreenHeight()
            );
            if (quoteImage != null) {
                break;
            }
            if (!downloading) {
                throw new IOException("Corrupt image: " + fileImage);
            }
        }

        // The user went further back than before
        if (currentDate.after(date)) {
            currentDate = date;

            // Resume prefetcher if paused
            prefetcher.resume();
        }

        // Mark viewed
        if (!isViewed(date, position)) {
            markViewed(date, position);
        }

        return quoteImage;
    }

    /**
     * Gives a key of the form ddMMyy_position. Interning makes equal keys the same instance.
     */
    static String cacheKey(Date date, int position) {
        return (new SimpleDateFormat("ddMMyy", Locale.US).format(date) + "_" + position).intern();
    }

    /**
     * Static, so it does not mark the quote viewed. It blocks until the text file exists and is
     * not empty.
     */
    static String readQuote(Date date, int position) throws IOException {
        if (position < 0 || position >= 5) {
            Crashlytics.log("Invalid value: " + position);
            throw new IllegalArgumentException("Invalid value: " + position);
        }

        final String dateKey = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
        File fileText = new File(SharedStaticFields.cachePath + "/DailyQuotes/" + dateKey + "/" + position + ".txt");
        LessonLog.i("lfl.engine", "Retrieving quote: " + fileText);

        // Busy-wait until the quote file exists
        while (!fileText.exists()) {
        }

        String quoteText;
        while (true) {
            quoteText = AppUtils.readFileToString(fileText);
            if (quoteText.length() != 0) {
                break;
            }
        }

        Crashlytics.log("Got quote: " + quoteText + " date: " + date + " pos: " + position);
        return quoteText;
    }

    private boolean isViewed(Date date, int position) {
        return viewedQuotes.contains(new DateKey(date, position));
    }

    private void markViewed(Date date, int position) {
        viewedQuotes.add(new DateKey(date, position));
    }

    /**
     * Pauses the prefetcher until it is resumed.
     */
    final void pause() {
        LessonLog.i("lfl.engine", "Notifying thread to pause");
        prefetcher.pause();
    }

    /**
     * Background worker that caches quotes ahead of the user.
     */
    final class Prefetcher extends ExtendedThread {
        @Override
        public final void doWork() throws InterruptedException {
            LessonLog.i("lfl.engine", "Starting prefetcher");

            while (!isCancelled()) {
                waitIfPaused();
                try {
                    // Download when nothing is loaded yet or the user is within a day of
                    // the last downloaded quote
                    boolean needConnection = (
                            (lastDownloadedDate == null) || (
                                    (currentDate.getTime() - lastDownloadedDate.getTime() <
                                            24 * 60 * 60 * 1000L))
                    );

                    if (needConnection) {
                        LessonLog.i("lfl.engine", "Start caching quotes! User is near limit");
                        loadQuotes(1);
                    } else {
                        pause();
                        waitIfPaused();
                    }
                } catch (NoDiskSpaceException e) {
                    e.printStackTrace();
                    LessonLog.w("lfl.engine", "Terminating caching thread as there is no disk space available");
                    Crashlytics.logException(e);
                    return;
                } catch (IOException | StorageException e) {
                    e.printStackTrace();
                    // Are we being interrupted?
                    if (AppUtils.isInterruptedError(e)) {
                        throw new InterruptedException();
                    }
                    if (!FirebaseStorageUtil.isRetryable(e)) {
                        Crashlytics.logException(e);
                    }
                }

                // If we have downloaded all quotes, no point running anymore
                if (lastDownloadedDate != null
                        && lastDownloadedDate.getTime() == maxDate.getTime()) {
                    LessonLog.i("lfl.engine", "All quotes finished downloading. Terminate thread");
                    return;
                }
            }

            LessonLog.i("lfl.engine", "Prefetcher exited");
        }
    }

    /**
     * Downloads today's dd-MM-yyyy.jpg, waiting at most 5 seconds. Returns null on timeout,
     * interrupt, a missing image or a failed delete.
     */
    static Bitmap getNotificationImage() {
        Crashlytics.log("getNotificationImage");

        final String dateKey = new SimpleDateFormat(
                "dd-MM-yyyy", Locale.US
        ).format(new Date());
        final File imageFile = new File(SharedStaticFields.cachePath + "/notificationImage.jpg");

        final Trace trace = FirebasePerformance.getInstance().newTrace("getNotificationImage");

        // Removed first so that an earlier image is never decoded as today's.
        if (imageFile.exists()) {
            LessonLog.i("lfl.engine", "Notification image exists. Delete it");
            if (!imageFile.delete()) {
                Crashlytics.logException(new Exception("Failed to delete file: " + imageFile));
                return null;
            }
        }

        // A one-element array, because the anonymous Runnable can only capture effectively final
        // locals.
        final boolean[] downloaded = {false};
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseStorageUtil storage = new FirebaseStorageUtil("dailyQuotes");
                try {
                    trace.start();
                    String remotePath = "/" + dateKey + ".jpg";
                    final String localPath = imageFile.getAbsolutePath();
                    storage.downloadFile(remotePath, localPath);
                    trace.stop();
                    downloaded[0] = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException | StorageException e) {
                    e.printStackTrace();
                    if (FirebaseStorageUtil.isObjectNotFound(e)) {
                        LessonLog.i("lfl.engine", "Notification image does not exist");
                    } else if (FirebaseStorageUtil.isRetryable(e)) {
                        LessonLog.i("lfl.engine", "Failed to download notification image due to network");
                    } else {
                        Crashlytics.logException(e);
                    }
                }
            }
        });
        t.start();

        try {
            // If it takes too long to download the image, give up.
            // This is NOT important and we don't want the user waiting for long
            t.join(5000L);
        } catch (InterruptedException e) {
            t.interrupt();
            e.printStackTrace();
            return null;
        }

        if (!downloaded[0]) {
            LessonLog.w("lfl.engine", "Failed to get notification image");
            t.interrupt();
            return null;
        }

        Bitmap img = AppUtils.decodeFile(imageFile.getAbsolutePath());
        // The image is decoded into memory first, so the file is no longer needed.
        imageFile.delete();
        LessonLog.i("lfl.engine", "Successfully fetched notification image");
        return img;
    }

    /**
     * Blocks the caller until at least the first quote is cached
     *
     * @param timeout Maximum time to wait in milliseconds
     */
    public final boolean waitForFirstQuote(long timeout) {
        // Polls every 250 ms. A timeout of 1000 allows at most 4 sleeps, so the real wait rounds
        // up to a whole interval.
        long currentWait = 0L;
        long waitInterval = 250L;
        while (currentWait < timeout && lastDownloadedDate == null) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            LessonLog.i("lfl.engine", "Waiting for the first quote to download");

            // Wait until at least ONE quote exists
            try {
                Thread.sleep(waitInterval);
                currentWait += waitInterval;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (lastDownloadedDate == null) {
            return false;
        } else {
            return true;
        }
    }
}
