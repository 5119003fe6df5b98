/*
 * Supplies category names and, for each category, its quotes, full images and thumbnails. It reads
 * them from a cache folder under SharedStaticFields.cachePath and downloads missing ones through a
 * FirebaseStorageUtil rooted at "Categories". The constructor loads the category list, either from
 * shared preferences when it was checked today or from a metadata text file. It also restores the
 * viewed-quote and viewed-image key sets from JSON in the same preferences file. save() writes
 * those sets back, so views persist only after it runs. Image counts per category are kept in
 * memory by index and in preferences, and the fetch methods lock on the engine instance.
 */
package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldemex.AppUtils;
import com.caldemex.FirebaseStorageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

/**
 * A class to download the categories images, categories quotes and the categories in general when
 * online and read the cached copies when offline
 */
final class CategoriesEngine {
    /**
     * Category names, sorted. Index i here matches index i in thumbnailCounts.
     */
    final List<String> categories = new ArrayList<>();
    /**
     * Parallel to categories. -1 means the count is not known yet; getThumbnailCount fills it on
     * first use.
     */
    private final List<Integer> thumbnailCounts = new ArrayList<>();
    private final AppUtils fileUtils = AppUtils.getInstance();
    private final Context context;
    private final String imageExtension;
    private final FirebaseStorageUtil storage;
    private final String metadataFolder = "Metadata";
    /**
     * Pixel sizes of a 144 x 256 dp thumbnail on this device.
     */
    final int thumbnailWidth, thumbnailHeight;
    /**
     * True on low-density screens (see the constructor). It selects which decoder getThumbnail
     * uses after a download.
     */
    private final boolean smallScreen;
    final int thumbnailSize;
    private final Random random = new Random();
    /**
     * True only when the screen is wider than 720 px and taller than 1280 px. It selects the
     * decoder getImage uses after a download.
     */
    private final boolean largeScreen;
    /**
     * Local midnight of the day the engine was built. It is compared with the stored
     * categoriesLastChecked value so the category list is fetched from storage at most once per
     * day.
     */
    private final long dayStartMillis;
    private final String viewedQuotesKey = "VIEWED_QUOTES_SETTING_CATEGORIES";
    private final String viewedImagesKey = "VIEWED_IMAGES_SETTING_CATEGORIES";
    /**
     * Holds makeKey keys of images downloaded by getImage. It is restored in the constructor and
     * persisted by save().
     */
    final HashSet<String> viewedImages;
    /**
     * Holds makeKey keys of quotes downloaded by getQuote. getUnseenQuote skips these keys.
     */
    private final HashSet<String> viewedQuotes;

    // Need to initialize Firebase before this
    CategoriesEngine(Context context) throws StorageException, IOException {
        Crashlytics.log("CategoriesEngine");
        // Copies the remote-config image format into preferences before getImageFormat reads it on
        // the next step. The new format therefore applies to this engine right away. Older API
        // levels, or an engine that is not ready, keep whatever format is already stored.
        if (SharedStaticFields.engineReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final String SHARED_PREFS_NAME = "lfl.CategoriesEngine";
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            String val = FirebaseRemoteConfig.getInstance().getString("KEY_IMG_FORMAT", "configns:firebase");
            prefs.edit().putString("KEY_IMG_FORMAT", val).apply();
        }
        imageExtension = getImageFormat(context);
        // Both dimensions must exceed the bounds. For example, a 1080 x 1920 screen qualifies, but
        // 720 x 1280 does not.
        largeScreen = AppUtils.getScreenWidth() > 720 && AppUtils.getScreenHeight() > 1280;
        Crashlytics.log("CategoriesEngine useFirebaseStorage");
        storage = new FirebaseStorageUtil("Categories");
        this.context = context;
        // Clears the time fields to get midnight. For example, 14:35:10.500 today becomes
        // 00:00:00.000 today.
        Calendar curDate = Calendar.getInstance();
        curDate.set(Calendar.HOUR_OF_DAY, 0);
        curDate.set(Calendar.MINUTE, 0);
        curDate.set(Calendar.SECOND, 0);
        curDate.set(Calendar.MILLISECOND, 0);
        dayStartMillis = curDate.getTimeInMillis();
        //noinspection ResultOfMethodCallIgnored
        new File(SharedStaticFields.cachePath + "/Categoriesthumbnails").mkdirs();
        SharedPreferences prefs = this.context.getSharedPreferences("lfl.CategoriesEngine", Context.MODE_PRIVATE);
        // The stored list is used only when it was stamped with today's midnight. An old stamp, or
        // a stamp without a stored set, goes to storage instead.
        if (prefs.getLong("categoriesLastChecked", -1) == dayStartMillis) {
            Crashlytics.log("Categories are cached");
            Set<String> catNames = prefs.getStringSet("categoriesName", null);
            if (catNames != null) {
                categories.addAll(catNames);
                // The list is sorted because a string set keeps no order.
                Collections.sort(categories);
            } else {
                Crashlytics.log("Need to load categories from the Internet");
                callStorage(prefs);
            }
        } else {
            Crashlytics.log("Need to load categories from the Internet");
            callStorage(prefs);
        }

        // One -1 placeholder per category, so getThumbnailCount can set a count by index.
        for (int i = 0; i < categories.size(); i++) {
            thumbnailCounts.add(-1);
        }
        Crashlytics.log("Total categories: " + categories.size());
        thumbnailWidth = (int) AppUtils.dpToPx(this.context, 144);
        thumbnailHeight = (int) AppUtils.dpToPx(this.context, 256);
        // This is true below a density of 1.5. At 1.0, 144 dp is 144 px, which is under 216. At
        // 1.5 it is exactly 216, so the result is false.
        smallScreen = thumbnailWidth < 216 && thumbnailHeight < 384;
        // Square pixel size of a 48 dp category icon, used by getCategoryThumbnail.
        thumbnailSize = (int) AppUtils.dpToPx(this.context, 48);
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("lfl.CategoriesEngine", Context.MODE_PRIVATE);
        // A TypeToken is needed for Gson to rebuild a generic HashSet<String>. When the key is
        // missing, getString returns null, Gson returns null for it, and an empty set is used
        // instead.
        Type type = new TypeToken<HashSet<String>>() {}.getType();
        String jsonVQ = sharedPreferences.getString(viewedQuotesKey, null);
        HashSet<String> tmp = gson.fromJson(jsonVQ, type);
        if (tmp == null) {
            viewedQuotes = new HashSet<>();
            Crashlytics.log("No cache found for " + viewedQuotesKey);
        } else {
            viewedQuotes = tmp;
            Crashlytics.log("Cache found for " + viewedQuotesKey);
        }
        String jsonVI = sharedPreferences.getString(viewedImagesKey, null);
        tmp = gson.fromJson(jsonVI, type);
        if (tmp == null) {
            viewedImages = new HashSet<>();
            Crashlytics.log("No cache found for " + viewedImagesKey);
        } else {
            viewedImages = tmp;
            Crashlytics.log("Cache found for " + viewedImagesKey);
        }
    }

    /**
     * Returns the stored image extension, or ".jpg" if none is stored. It is static so callers
     * without an engine, such as the wallpaper receiver, can build matching file names.
     */
    static String getImageFormat(Context context) {
        final String SHARED_PREFS_NAME = "lfl.CategoriesEngine";
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("KEY_IMG_FORMAT", ".jpg");
    }

    /**
     * Reads the newline-separated category list from the metadata file. If the storage read fails,
     * it falls back to any stored list whatever its date and rethrows only when there is none.
     * IOException from the read is not caught. Success stamps today's midnight and stores the
     * names.
     */
    private void callStorage(SharedPreferences prefs) throws StorageException, IOException {
        String readMetaData;
        try {
            Trace listCategoriesMetric = FirebasePerformance.getInstance().newTrace("listCategories");
            listCategoriesMetric.start();
            readMetaData = storage.readText(metadataFolder + "/categoriesList.txt");
            listCategoriesMetric.stop();
        } catch (StorageException e) {
            e.printStackTrace();
            Set<String> catNames = prefs.getStringSet("categoriesName", null);
            if (catNames != null) {
                categories.addAll(catNames);
                Collections.sort(categories);
                return;
            }
            throw e;
        }
        // Each line becomes one category. split drops trailing empty strings, so a final newline
        // adds no empty category.
        Collections.addAll(categories, readMetaData.split("\n"));
        Collections.sort(categories);
        prefs.edit().putLong("categoriesLastChecked", dayStartMillis).apply();
        prefs.edit().putStringSet("categoriesName", new HashSet<>(categories)).apply();
    }

    /**
     * Serializes both viewed sets to JSON under their keys. Call it after getQuote or getImage so
     * new views survive a restart.
     */
    final void save() {
        Crashlytics.log("CategoriesEngine commit");
        SharedPreferences sharedPreferences = context.getSharedPreferences("lfl.CategoriesEngine", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        sharedPreferences.edit().putString(viewedQuotesKey, gson.toJson(viewedQuotes)).apply();
        sharedPreferences.edit().putString(viewedImagesKey, gson.toJson(viewedImages)).apply();
    }

    /**
     * Joins category and image with an underscore. For example, "Love" and "3" give "Love_3".
     * These keys fill the viewed sets and the getOfflineQuotes queue.
     */
    static String makeKey(String category, String image) {
        return (category + "_" + image).intern();
    }

    /**
     * Tries at most categories.size() * 50 random picks; for example, 4 categories allow 200
     * tries. Each try takes a random category and a random image index below that category's
     * count, and returns the first pick whose quote key is not in viewedQuotes. With no categories
     * the loop never runs and it throws at once. A count of 0 makes Random.nextInt throw
     * IllegalArgumentException.
     */
    final String[] getUnseenQuote() throws StorageException, QuoteCacheException, IOException, InterruptedException {
        String category;
        String image;
        int maxAttempt = 50;
        String outQuote;
        Crashlytics.log("CategoriesEngine getUnseenQuote");
        for (int j = 0; j < categories.size() * maxAttempt; j++) {
            category = categories.get(random.nextInt(categories.size()));
            int count = getThumbnailCount(category);
            image = String.valueOf(random.nextInt(count));
            Crashlytics.log("CategoriesEngine Category: " + category);
            Crashlytics.log("CategoriesEngine Image: " + image);
            if (!viewedQuotes.contains(makeKey(category, image))) {
                // getQuote may download here, which also adds the key to viewedQuotes. A quote
                // that was already cached is returned without being added.
                outQuote = getQuote(category, image, false);
                Crashlytics.log("CategoriesEngine Quote: " + outQuote);
                // Returned as quote text, category, image index.
                return new String[]{outQuote, category, image};
            } else {
                Crashlytics.log("CategoriesEngine quote is viewed");
            }
        }
        throw new QuoteCacheException("All quotes viewed");
    }

    /**
     * Scans the cached .txt quotes under Categories and returns their keys in a PriorityQueue,
     * which hands them out in natural string order. Folders of categories no longer in the list
     * are deleted, and any file that fails the checks is deleted.
     */
    final Queue<String> getOfflineQuotes() {
        Crashlytics.log("CategoriesEngine getOfflineQuotes");
        Queue<String> result = new PriorityQueue<>();
        for (File file : fileUtils.findFilesWithExtension(new File(SharedStaticFields.cachePath + "/Categories"), ".txt")) {
            // Strips the last extension. For example, "12.txt" gives "12", the image index.
            String image = file.getName().replaceFirst("[.][^.]+$", "");
            // The parent folder's name is the category, matching the
            // Categories/<category>/<image>.txt layout used by getQuote.
            String category = file.getParentFile().getName();
            Crashlytics.log("CategoriesEngine CategoryName: " + category);
            Crashlytics.log("CategoriesEngine Image: " + image);
            try {
                if (categories.contains(category)) {
                    // Integer.valueOf throws NumberFormatException for a name that is not a
                    // number. That lands in the catch below. getThumbnailCount may read storage
                    // here.
                    if (Integer.valueOf(image) < getThumbnailCount(category)) {
                        // Skip cached quotes whose index is beyond the current image count
                        result.add(makeKey(category, image));
                    }
                } else {
                    Crashlytics.log("Invalid category. Deleting folder");
                    fileUtils.deleteRecursively(file.getParentFile());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log("CategoriesEngine " + e.getMessage());
                // Corrupted file
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        Crashlytics.log("CategoriesEngine getOfflineQuotes done");
        return result;
    }

    /**
     * Looks in three places in order. First it tries a cached thumbnail. Next it tries a cached
     * full image, shrinking it and saving the result as the thumbnail. Last, unless cacheOnly is
     * set, it downloads the thumbnail. With cacheOnly it returns null rather than throwing. An
     * empty category or image throws IllegalArgumentException.
     */
    final synchronized Bitmap getThumbnail(String category, String image, boolean cacheOnly) throws StorageException, IOException, InterruptedException {
        if (category.length() == 0 || image.length() == 0) {
            throw new IllegalArgumentException("Invalid Category: " + category + " or Image: " + image);
        }
        final String outPath = SharedStaticFields.cachePath + "/Categories/" + category + "/thumbnails/" + image + imageExtension;
        Crashlytics.log("outPath is: " + outPath);
        File f = new File(outPath);
        if (f.exists()) {
            Bitmap bitmap = AppUtils.decodeSampledFile(outPath, thumbnailWidth, thumbnailHeight);
            if (bitmap != null) {
                return bitmap;
            } else {
                Crashlytics.log("Corrupted image exists");
                // A cached file that does not decode is deleted so the later steps can replace it.
                // If it cannot be deleted, IOException is thrown.
                if (!f.delete()) {
                    throw new IOException();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.getParentFile().mkdirs();
        //  Convert large images to thumbnails
        final File largeImage = new File(SharedStaticFields.cachePath + "/Categories/" + category + "/" + image + imageExtension);
        if (largeImage.exists()) {
            Crashlytics.log("Image exists. Convert it");
            Bitmap bitmap = AppUtils.decodeSampledFile(largeImage.getAbsolutePath(), thumbnailWidth, thumbnailHeight);
            if (bitmap != null) {
                // The thumbnail is saved in WEBP when the extension is ".webp" and in JPEG for any
                // other extension. The next call then finds it in the first step.
                AppUtils.saveBitmap(outPath, bitmap, imageExtension.equals(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG);
                return bitmap;
            } else {
                Crashlytics.log("Corrupted image exists.");
            }
        } else {
            Crashlytics.log("No image found to convert");
        }
        if (cacheOnly) {
            Crashlytics.log("No cached copy found");
            return null;
        }
        // The remote path mirrors the local layout under the storage root:
        // /<category>/thumbnails/<image><ext>.
        final String inPath = "/" + category + "/thumbnails/" + image + imageExtension;
        Crashlytics.log("inPath is: " + inPath);
        final Trace imageDownloadMetric = FirebasePerformance.getInstance().newTrace("getThumbnail");
        imageDownloadMetric.start();
        try {
            // On failure the partial file is deleted and the exception rethrown, so no broken file
            // stays in the cache.
            storage.downloadFile(inPath, outPath);
            imageDownloadMetric.stop();
        } catch (IOException | InterruptedException | StorageException e) {
            // Delete incomplete files
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            throw e;
        }
        if (smallScreen) {
            return AppUtils.decodeScaledBitmap(outPath, thumbnailWidth, thumbnailHeight);
        } else {
            return AppUtils.decodeSampledFile(outPath, thumbnailWidth, thumbnailHeight);
        }
    }

    /**
     * Returns the full-size image decoded for the screen size. A cached copy is used when it
     * decodes; otherwise it is deleted and the image is downloaded from /<category>/<image><ext>.
     * An empty category or image throws IllegalArgumentException.
     */
    final synchronized Bitmap getImage(String category, String image) throws StorageException, IOException, InterruptedException {
        if (category.length() == 0 || image.length() == 0) {
            throw new IllegalArgumentException("Invalid Category: " + category + " or Image: " + image);
        }
        final String outPath = SharedStaticFields.cachePath + "/Categories/" + category + "/" + image + imageExtension;
        Crashlytics.log("outPath: " + outPath);
        File f = new File(outPath);
        if (f.exists()) {
            Bitmap result = AppUtils.decodeSampledFile(outPath, AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
            if (result != null) {
                return result;
            } else {
                if (!f.delete()) {
                    throw new IOException();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.getParentFile().mkdirs();
        final String inPath = "/" + category + "/" + image + imageExtension;
        Crashlytics.log("inPath: " + inPath);
        final Trace categoryImageDownloadMetric = FirebasePerformance.getInstance().newTrace("getImage");
        categoryImageDownloadMetric.start();
        try {
            storage.downloadFile(inPath, outPath);
        } catch (IOException | InterruptedException | StorageException e) {
            // Delete corrupted files
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            throw e;
        }
        categoryImageDownloadMetric.stop();
        // Only a download marks the image as viewed; a cached copy returned above does not.
        viewedImages.add(makeKey(category, image));
        if (largeScreen) {
            return AppUtils.decodeScaledBitmap(outPath, AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
        } else {
            return AppUtils.decodeSampledFile(outPath, AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
        }
    }

    /**
     * Returns the quote text from Categories/<category>/<image>.txt. A cached file is returned
     * when non-empty, and an empty one is deleted. With cacheOnly and no usable copy it throws
     * IOException. Otherwise the quote is downloaded, and its key is recorded in viewedQuotes.
     */
    final synchronized String getQuote(String category, String image, boolean cacheOnly) throws StorageException, IOException, InterruptedException {
        if (category.length() == 0 || image.length() == 0) {
            throw new IllegalArgumentException("Invalid Category: " + category + " or Image: " + image);
        }
        final String outPath = SharedStaticFields.cachePath + "/Categories/" + category + "/" + image + ".txt";
        Crashlytics.log("outPath: " + outPath);
        File f = new File(outPath);
        if (f.exists()) {
            Crashlytics.log("Returning cached copy");
            String quote = AppUtils.readFileToString(f);
            if (quote.length() != 0) {
                return quote;
            } else {
                Crashlytics.log("Corrupted quotes exists. Delete it.");
                if (!f.delete()) {
                    throw new IOException();
                }
            }
        }
        if (cacheOnly) {
            Crashlytics.log("Quote unavailable");
            throw new IOException("Quote unavailable");
        }
        //noinspection ResultOfMethodCallIgnored
        f.getParentFile().mkdirs();
        final String inPath = "/" + category + "/" + image + ".txt";
        Crashlytics.log("inPath: " + inPath);
        final Trace quoteDownloadMetric = FirebasePerformance.getInstance().newTrace("getQuote");
        quoteDownloadMetric.start();
        try {
            storage.downloadFile(inPath, outPath);
        } catch (IOException | InterruptedException | StorageException e) {
            // Try to remove corrupted files
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            throw e;
        }
        quoteDownloadMetric.stop();
        viewedQuotes.add(makeKey(category, image));
        return AppUtils.readFileToString(f);
    }

    /**
     * Gets the number of images on the server for the specified category
     *
     * @param category the name of the category
     * @return Number of images for this category
     */
    final synchronized int getThumbnailCount(String category) throws StorageException, IOException {
        // Looks first in memory, then in the preference "catCount<category>", then in the metadata
        // file Metadata/<category>.txt. After the loop, i is the category's index. For example,
        // with categories [A, B] and B unknown, the loop breaks at i = 1 and index 1 is set. A
        // name not in the list leaves i equal to the list size, so the set calls throw
        // IndexOutOfBoundsException.
        Crashlytics.log("Getting thumbnails count for: " + category);
        int i;
        for (i = 0; i < categories.size(); i++) {
            if (categories.get(i).equals(category)) {
                if (thumbnailCounts.get(i) != -1) {
                    return thumbnailCounts.get(i);
                } else {
                    break;
                }
            }
        }
        final String key = "catCount" + category;
        SharedPreferences prefs = context.getSharedPreferences("lfl.CategoriesEngine", Context.MODE_PRIVATE);
        int count = prefs.getInt(key, -1);
        // Once a count is stored in preferences, later calls return it without reading storage.
        if (count != -1) {
            thumbnailCounts.set(i, count);
            return count;
        }
        Crashlytics.log("Trying to download categories thumbnail count");
        try {
            String result = storage.readText(metadataFolder + "/" + category + ".txt");
            // Integer.valueOf accepts only an optional sign and digits. The file's text must be
            // exactly the number, or NumberFormatException is thrown.
            count = Integer.valueOf(result);
        } catch (StorageException | IOException e) {
            throw e;
        }
        thumbnailCounts.set(i, count);
        prefs.edit().putInt(key, count).apply();
        return count;
    }

    /**
     * Downloads thumbnail of the specified category and returns the {@link Bitmap}
     *
     * @param category name of the category
     * @return {@link Bitmap} image of the category
     * @throws StorageException         in case firebase storage encounters an error
     * @throws IOException              in case a file cannot be created/downloaded
     * @throws InterruptedException     in case the thread running this method is interrupted
     * @throws IllegalArgumentException if 'category' is empty
     */
    final synchronized Bitmap getCategoryThumbnail(String category) throws StorageException, IOException, InterruptedException {
        if (category.length() == 0) {
            throw new IllegalArgumentException("category name is empty");
        }

        // Icons live in the Categoriesthumbnails folder that the constructor creates.
        File result = new File(SharedStaticFields.cachePath + "/Categoriesthumbnails/" + category + ".png");
        Crashlytics.log("outPath: " + result);
        if (result.exists()) {
            Bitmap bitmap = AppUtils.decodeSampledFile(result.getAbsolutePath(), thumbnailSize, thumbnailSize);
            if (bitmap != null) {
                Crashlytics.log("Returning cached copy");
                return bitmap;
            } else {
                Crashlytics.log("Corrupt copy exists. Delete it");
                if (!result.delete()) {
                    throw new IOException("Failed to delete file: " + result);
                }
            }
        }
        // The remote name is lower-cased while the local file keeps the original case. For
        // example, "Love" is fetched from Thumbnails/love.png and saved as Love.png.
        String inPath = "Thumbnails/" + category.toLowerCase() + ".png";
        Crashlytics.log("Downloading image: " + inPath);
        storage.downloadFile(inPath, result.getAbsolutePath());
        return AppUtils.decodeScaledBitmap(result.getAbsolutePath(), thumbnailSize, thumbnailSize);
    }

    /**
     * Prefetches the category thumbnails and the image thumbnails of every category.
     * Stops early when prefetching is disabled in the remote config.
     *
     * @return false if a download failed, true otherwise
     */
    public final boolean prefetch() throws InterruptedException {
        // Prefetch category thumbnails and image thumbnails
        try {
            // Downloads each category's icon, then its image thumbnails from the highest index
            // down to 0; a count of 3 fetches 2, 1, 0. The DISABLE_PREFETCH flag is checked after
            // every download, and a set flag ends the run with true.
            for (String category : categories) {
                getCategoryThumbnail(category);
                if (FirebaseRemoteConfig.getInstance().getBoolean("DISABLE_PREFETCH", "configns:firebase")) {
                    return true;
                }
                // A 100 ms pause between downloads. InterruptedException from sleep or from the
                // downloads propagates to the caller.
                Thread.sleep(100);
                for (int i = getThumbnailCount(category) - 1; i >= 0; i--) {
                    getThumbnail(category, String.valueOf(i), false);
                    if (FirebaseRemoteConfig.getInstance().getBoolean("DISABLE_PREFETCH", "configns:firebase")) {
                        return true;
                    }
                    Thread.sleep(100);
                }
            }
            return true;
        } catch (IOException | StorageException e) {
            e.printStackTrace();
            return false;
        }
    }
}
