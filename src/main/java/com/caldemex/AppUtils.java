/*
 * Gathers stateless helpers that screens, receivers and services call directly: bitmap decoding
 * that samples before scaling and can overwrite its source file, recursive file and zip work built
 * on one shared stream copy, cause-chain checks for full disks, interrupts and unresolved hosts,
 * connectivity and device queries, window and action bar styling, chooser-wrapped intents, and
 * daily alarms with notifications. Apart from constants and the eager singleton there is no shared
 * state. The one order the code needs is that an alarm is cancelled with the same request code and
 * receiver it was scheduled with. On API 26 and later, the first notification posted to a channel
 * creates that channel and fixes its sound and vibration.
 */
package com.caldemex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * App-wide helpers for bitmaps, files, errors, device and network facts, screens, intents, alarms
 * and notifications. Most members are static; the singleton exists because callers keep a
 * reference to it.
 */
public final class AppUtils {

    /** Mirrors android:versionName and android:versionCode in the manifest. */
    private static final String VERSION_NAME = "5.9";
    /**
     * Also stored beside the rating answer in saveRating, so an answer can be tied to the version
     * it was given for.
     */
    private static final int VERSION_CODE = 59;

    /** Returned by Android 6+ for every MAC lookup, and used here when none can be read. */
    private static final String NO_MAC = "02:00:00:00:00:00";

    /**
     * Channel ids for alerting and silent notifications. showNotification picks one by its silent
     * flag and folds it into the notification id, so the same title posted in both channels gives
     * two separate notifications.
     */
    private static final String CHANNEL_ALERT = "lessons";
    private static final String CHANNEL_SILENT = "lessons_silent";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final AppUtils instance = new AppUtils();

    /**
     * Produced by getNetworkType. NONE means no connected network. UNKNOWN covers transports other
     * than wifi and mobile, and any mobile subtype not listed in its switch.
     */
    public enum NetworkType { NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, UNKNOWN }

    /**
     * Coarser than NetworkType: getConnectionType folds both "no connection" and other transports
     * into UNKNOWN.
     */
    public enum ConnectionType { WIFI, MOBILE_DATA, UNKNOWN }

    /**
     * Private, so the only instance is the one held in instance.
     */
    private AppUtils() {
    }

    public static AppUtils getInstance() {
        return instance;
    }

    // ---- Bitmaps ----

    /** Returns null when the file is missing or cannot be decoded. */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes at the largest power-of-two reduction that still covers reqWidth x reqHeight, so big
     * images never have to fit in memory at full size. Returns null for an unreadable file.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header. It fills outWidth and outHeight without allocating
        // any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing file or a non-image leaves the bounds at zero or below, so no second decode is
        // tried.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The sample size doubles while one more halving still covers the request in both axes.
        // For example, a 4000x3000 image asked for at 900x600 goes 1, then 2 (2000x1500), then 4
        // (1000x750). It stops there because 8 would give 500x375, so the image decodes at
        // 1000x750.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        // The second pass decodes the pixels at the reduced size found above.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the file, scales it to exactly width x height and writes the result back over the
     * file in the format its extension names, so later reads get the resized copy. Returns the
     * scaled bitmap, or null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        // Sampling first keeps the intermediate bitmap close to the target size before the exact
        // scale is applied.
        Bitmap decoded = decodeSampledFile(path, width, height);
        if (decoded == null) {
            return null;
        }
        // createScaledBitmap can return its input unchanged when the sizes already match. The
        // decoded bitmap is therefore recycled only when it is a different object; recycling the
        // returned one would hand the caller a dead bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        // The format follows the extension, ignoring case. Anything other than .png or .webp,
        // including no extension at all, is written as JPEG. Locale.US keeps the lowercasing
        // independent of the device locale.
        String lower = path.toLowerCase(Locale.US);
        Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : lower.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        // A failed write is only logged. The scaled bitmap is still returned even if the file
        // keeps its old content.
        saveBitmap(path, scaled, format);
        return scaled;
    }

    /** Writes the bitmap at quality 95, creating parent folders. Failures are only logged. */
    public static void saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is not checked. If the folders cannot be made, opening the stream
            // fails and that failure is logged.
            parent.mkdirs();
        }
        // try-with-resources closes the stream even when compress throws. The boolean that
        // compress returns is ignored.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The average colour of the bitmap; black for null, as callers pass failed loads straight in. */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null) {
            return Color.BLACK;
        }
        // Filtered scaling to a single pixel averages the whole image.
        Bitmap pixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        int color = pixel.getPixel(0, 0);
        // Same identity check as in decodeScaledBitmap: a 1x1 input can come back as itself and
        // must not be recycled.
        if (pixel != bitmap) {
            pixel.recycle();
        }
        return color;
    }

    // ---- Files ----

    public static String readFileToString(File file) throws IOException {
        // The whole file is buffered in memory before decoding. The bytes are always read as
        // UTF-8, whatever the platform default.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Extracts every entry under outDir. */
    public static void unzip(String zipPath, String outDir) throws IOException {
        // Entries are written as they stream in, in archive order. An existing file with the same
        // name is overwritten, and a later duplicate entry wins.
        File dir = new File(outDir);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are joined to outDir as given, so nested names land in matching
                // subfolders.
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                // Parent folders are made on demand, because an archive may list a file before, or
                // without, its folder entry. Failing to create one aborts the whole extraction.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create folder: " + parent);
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    // copy stops at the end of the current entry, since ZipInputStream reports -1
                    // there. The zip stream stays open for getNextEntry.
                    copy(zip, os);
                }
            }
        }
    }

    /** True when the file opens as a zip archive; a truncated download fails here. */
    public static boolean isValidZip(File file) {
        // Opening the archive reads only its directory, so a truncated file is rejected but
        // corrupt data inside an entry still passes. Any exception, including a missing file,
        // gives false.
        try (ZipFile ignored = new ZipFile(file)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes a file or a whole folder; a missing file is not an error. */
    public void deleteRecursively(File file) throws IOException {
        // listFiles returns null for a plain file or an unreadable folder. In either case only the
        // entry itself is deleted.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A false from delete is an error only if the file is still there, so an already-missing
        // path passes. Children are removed first because a non-empty folder cannot be deleted.
        if (!file.delete() && file.exists()) {
            throw new IOException("Failed to delete: " + file);
        }
    }

    /** All files under dir, at any depth, whose name ends with ext; a mutable, possibly empty list. */
    public List<File> findFilesWithExtension(File dir, String ext) {
        List<File> result = new ArrayList<>();
        collectFiles(dir, ext, result);
        return result;
    }

    /**
     * Sums lengths recursively. listFiles gives null for a plain file, whose length is used, and
     * for a missing path, whose length() is 0. Folders add nothing themselves, so an empty folder
     * counts as 0.
     */
    public long getDirectorySize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getDirectorySize(child);
        }
        return size;
    }

    /**
     * Walks depth-first in listFiles order, which is unsorted, so the result order is unspecified.
     * The match is a case-sensitive suffix on the raw name, so "jpg" also matches "xjpg" while
     * ".jpg" matches only that extension. Unreadable folders are skipped.
     */
    private static void collectFiles(File dir, String ext, List<File> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, ext, result);
            } else if (child.getName().endsWith(ext)) {
                result.add(child);
            }
        }
    }

    /**
     * Uses an 8 KB buffer. The caller opens and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // ---- Errors ----

    /**
     * Wraps e in a NoDiskSpaceException when it, or any cause, is an IOException reporting a full
     * disk (ENOSPC); otherwise returns null.
     */
    public static NoDiskSpaceException toNoDiskSpaceException(Exception e) {
        // An exception that already is the wrapper is returned as is, so repeated calls do not
        // nest it.
        if (e instanceof NoDiskSpaceException) {
            return (NoDiskSpaceException) e;
        }
        // The chain is scanned outermost first and the first disk-full IOException wins. The
        // wrapper's cause is the original outer exception, not the link that matched.
        for (Throwable t : causes(e)) {
            String message = t.getMessage();
            if (t instanceof IOException && message != null
                    && (message.contains("ENOSPC") || message.contains("No space left on device"))) {
                return new NoDiskSpaceException(message, e);
            }
        }
        return null;
    }

    /** True when the failure came from the thread being interrupted. */
    public static boolean isInterruptedError(Exception e) {
        // Any link of the chain counts, so an interrupt wrapped in another exception is still
        // found. The thread's interrupt flag is neither read nor cleared.
        for (Throwable t : causes(e)) {
            if (t instanceof InterruptedException || t instanceof InterruptedIOException
                    || t instanceof ClosedByInterruptException) {
                return true;
            }
        }
        return false;
    }

    /** True when a host name could not be resolved, usually because the device is offline. */
    public static boolean isUnknownHostError(Exception e) {
        for (Throwable t : causes(e)) {
            if (t instanceof UnknownHostException) {
                return true;
            }
        }
        return false;
    }

    /** e and its causes, outermost first; the bound guards against cause cycles. */
    private static List<Throwable> causes(Throwable e) {
        List<Throwable> chain = new ArrayList<>();
        // The cap of 32 links stops a cause cycle from looping forever. Deeper causes are not
        // examined.
        for (Throwable t = e; t != null && chain.size() < 32; t = t.getCause()) {
            chain.add(t);
        }
        return chain;
    }

    // ---- Device and network ----

    public static int getScreenWidth() {
        // Needs no Context. These are system display metrics, which are not tied to any one
        // window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px. The result is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The kind of the active connection, with mobile data split by generation. */
    public static NetworkType getNetworkType(Context context) {
        // A network that is present but not connected, such as one still connecting, counts as
        // NONE.
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.UNKNOWN;
        }
        // Mobile subtypes are grouped by generation. Subtypes missing from this list fall to
        // UNKNOWN rather than to a guessed generation.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.MOBILE_4G;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    /** UNKNOWN also covers having no connection at all. */
    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return ConnectionType.UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE_DATA;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // A missing ConnectivityManager is treated like having no network, so every caller gives
        // its "none" answer.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The English name of the country of the mobile network, else of the SIM, else of the default
     * locale; the ISO code when Java knows no name for it.
     */
    public static String getCountryName(Context context) {
        String code = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The network country is tried first. The SIM country covers the case where no network
            // country is reported.
            code = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = tm.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            // The locale country can itself be empty. The code then stays empty, the display name
            // is empty too, and the method returns an empty string.
            code = Locale.getDefault().getCountry();
        }
        // For example, "de" becomes "DE", which displays as "Germany". Upper-casing uses Locale.US
        // so the result does not depend on the device locale.
        code = code.toUpperCase(Locale.US);
        String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        return TextUtils.isEmpty(name) ? code : name;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The wlan0 hardware address as "AA:BB:CC:DD:EE:FF", or 02:00:00:00:00:00 when unreadable. */
    public static String getWifiMacAddress() {
        try {
            // Only the interface named wlan0 is read. If there is none, the loop ends and NO_MAC
            // is returned. Any exception, including a null interface list, is logged and also
            // gives NO_MAC.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    return NO_MAC;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02X prints each byte as two unsigned upper-case hex digits, so a byte of -1
                    // prints as FF.
                    sb.append(String.format(Locale.US, "%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NO_MAC;
    }

    /** Heuristic: build strings of the SDK emulator, generic images and Robolectric. */
    public static boolean isEmulator() {
        // String.valueOf turns a null build field into "null", so the checks below never throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase(Locale.US);
        String model = String.valueOf(Build.MODEL).toLowerCase(Locale.US);
        String product = String.valueOf(Build.PRODUCT).toLowerCase(Locale.US);
        // A single match on any of these substrings is enough for true.
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator") || fingerprint.contains("robolectric")
                || model.contains("emulator") || model.contains("android sdk built for")
                || product.contains("sdk") || product.contains("emulator") || product.contains("robolectric");
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only reports the current grant state; it never asks the user.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static String getAppName(Context context) {
        // loadLabel resolves the label resource and falls back to the package name when there is
        // no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // ---- Screens ----

    /**
     * Hides the navigation bar; a swipe shows it briefly without leaving the mode. The status bar
     * is left to the window, as AppCompat hides the action bar along with it. Content stays below
     * the action bar unless the screen asks for {@link #enableFullscreenLayout}, whose flags are kept.
     */
    public static void setImmersiveMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // ORs into the current flags instead of replacing them, so the layout flags from
        // enableFullscreenLayout survive. Either method can be called first.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setFullScreen(Activity activity) {
        // The mask equals the value, so only FLAG_FULLSCREEN changes and every other window flag
        // is left as it was.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Lays content out behind the status bar; flags already set, such as immersive ones, are kept. */
    public static void enableFullscreenLayout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** The screen's own layout carries the heading, so the bar shows no title. */
    public static void setCustomActionBarView(AppCompatActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
        }
    }

    public static void enableActionBarUp(AppCompatActivity activity) {
        // Like the other action bar helpers, this does nothing when the activity's theme provides
        // no support action bar.
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void hideActionBar(AppCompatActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    public static void setActionBarColor(AppCompatActivity activity, int color) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // color is an ARGB value, not a resource id. A new ColorDrawable is made on each call.
            bar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Before Lollipop the window has no status bar colour API, so the call does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The bar colour is drawn only when the window owns the bar background.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void setProgressBarColor(ProgressBar progressBar, int color) {
        // Only the indeterminate drawable is tinted; a determinate bar's progress drawable keeps
        // its colour. SRC_IN keeps the drawable's shape and alpha and replaces its colour.
        Drawable drawable = progressBar.getIndeterminateDrawable();
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static int getColorCompat(Context context, int colorRes) {
        // colorRes is a resource id, not a colour value.
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Shows a dialog with an OK button. With finishActivity, OK runs action and the dialog cannot
     * be dismissed another way, so the screen always closes through it. Returns false when the
     * dialog could not be shown, e.g. because the activity is finishing.
     */
    public boolean showConfirmDialog(String title, String message, final boolean finishActivity, Activity activity, final Action action) {
        // Showing a dialog on a finishing or destroyed activity fails, so the method returns false
        // before building one.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(!finishActivity)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The action runs only with finishActivity, so action may be null when
                            // finishActivity is false.
                            if (finishActivity) {
                                action.execute();
                            }
                        }
                    })
                    .show();
            return true;
        } catch (WindowManager.BadTokenException e) {
            // The window went away between the check above and show().
            e.printStackTrace();
            return false;
        }
    }

    // ---- Intents ----

    public static void shareText(Context context, String chooserTitle, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick a target each time, even when a default app is set.
        startActivity(context, Intent.createChooser(send, chooserTitle));
    }

    /**
     * Shares the JPEG at imagePath with text, through the file provider of packageName (the app's
     * "<package>.fileprovider"), as file Uris may not leave the app from Android 7 on.
     */
    public static void shareImage(Context context, String imagePath, String chooserTitle, String text, String packageName) {
        // getUriForFile throws IllegalArgumentException for a path outside the provider's
        // configured roots.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, packageName + ".fileprovider", new File(imagePath)))
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(send, chooserTitle));
    }

    /** Offers the image to apps that use a picture, e.g. as wallpaper or contact photo. */
    public static void attachImage(Context context, File file, String chooserTitle) {
        // Unlike shareImage, the authority comes from the calling context's own package name. The
        // mimeType extra repeats the type for receivers that read it from extras.
        Intent attach = new Intent(Intent.ACTION_ATTACH_DATA)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "image/jpeg")
                .putExtra("mimeType", "image/jpeg")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(attach, chooserTitle));
    }

    /** Asks the media scanner to index the file so gallery apps show it. */
    public static void addImageToGallery(Context context, String path) {
        // The broadcast is asynchronous, so the file must already be fully written when this is
        // called.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    public static void openUrl(Context context, String url) {
        // Nothing checks that an app can handle the URL, so one no app can open makes
        // startActivity throw ActivityNotFoundException.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the store app at appId, or the store web page when no store app is installed. */
    public static void openPlayStore(Context context, String appId) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        // A null from resolveActivity means no app handles market: links, so the https store page
        // is opened instead.
        if (market.resolveActivity(context.getPackageManager()) == null) {
            market = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
        }
        startActivity(context, market);
    }

    /** A context that is not an Activity has no task to start into, so it needs a new one. */
    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- Alarms and notifications ----

    /** Fires receiver at triggerAtMillis (wall clock) and then every 24 hours, waking the device. */
    public static void scheduleDailyAlarm(Context context, long triggerAtMillis, Class<?> receiver) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Uses the same request code that cancelAlarm needs. Scheduling again for the same
            // receiver replaces its earlier alarm instead of adding a second one.
            PendingIntent pi = alarmIntent(context, requestCodeFor(receiver), receiver);
            // Repeating alarms are inexact from API 19 on, so deliveries may drift within the day.
            am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, pi);
        }
    }

    /** Cancels the alarm set for receiver with requestCode, if any. */
    public static void cancelAlarm(Context context, int requestCode, Class<?> receiver) {
        // Builds a PendingIntent equal to the scheduled one (same request code and component) so
        // AlarmManager can match it. Cancelling the PendingIntent afterwards also removes it from
        // the system.
        PendingIntent pi = alarmIntent(context, requestCode, receiver);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        pi.cancel();
    }

    /**
     * The request code each receiver's alarm uses, matching what its callers pass to cancelAlarm:
     * 2 for WallpaperNotificationReceiver and 1 (AlarmReceiver) otherwise. The receivers are
     * package-private in the app package, so they are told apart by name.
     */
    private static int requestCodeFor(Class<?> receiver) {
        return "WallpaperNotificationReceiver".equals(receiver.getSimpleName()) ? 2 : 1;
    }

    private static PendingIntent alarmIntent(Context context, int requestCode, Class<?> receiver) {
        // With flags 0, an existing matching PendingIntent is returned unchanged and a new one is
        // made only if none exists.
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiver), 0);
    }

    /**
     * Posts a notification that opens intent when tapped and then clears itself. largeImage, when
     * given, is shown expanded; largeIcon, color and vibrationPattern are optional. A silent one
     * makes no sound or vibration. A later notification with the same title and kind replaces it.
     */
    public static void showNotification(Context context, String title, String text, Intent intent, Bitmap largeImage,
                                        Bitmap largeIcon, Integer color, long[] vibrationPattern, boolean silent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        String channel = silent ? CHANNEL_SILENT : CHANNEL_ALERT;
        // From API 26 sound and vibration belong to the channel, set once when it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null) {
            // Name, importance and vibration are set only when the channel is created. Later calls
            // with other values do not change an existing channel.
            NotificationChannel nc = new NotificationChannel(channel, silent ? "Updates" : "Daily lessons",
                    silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
            if (!silent && vibrationPattern != null) {
                nc.enableVibration(true);
                nc.setVibrationPattern(vibrationPattern);
            }
            nm.createNotificationChannel(nc);
        }
        // Same channel and title give the same id, so notify replaces the earlier notification.
        // For example, two silent posts titled "Lesson" share an id, while an alerting post with
        // that title gets a different one.
        int id = (channel + title).hashCode();
        // Falls back to a platform icon when the app declares none, because a notification needs a
        // small icon.
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                // The id as request code keeps each notification's intent extras apart.
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        if (largeImage != null) {
            // The expanded picture hides the content text, so the same text is repeated as the
            // summary line.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage).setSummaryText(text));
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (color != null) {
            builder.setColor(color);
        }
        // Priority, defaults and vibration only take effect below API 26. On newer versions the
        // channel created above decides sound and vibration.
        if (silent) {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            if (vibrationPattern != null) {
                builder.setVibrate(vibrationPattern);
            }
        }
        nm.notify(id, builder.build());
    }

    /** The app's accent green, used to tint notifications. */
    public static Integer getNotificationColor() {
        return 0xFF4CAF50;
    }

    /** Milliseconds from now until the next local midnight. */
    public static long getMillisUntilTomorrow() {
        // Adding a day before zeroing the time gives the start of tomorrow. For example, at 22:30
        // the result is 5,400,000 ms (1.5 hours). A daylight-saving change makes the span 23 or 25
        // hours.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis() - System.currentTimeMillis();
    }

    // ---- Preferences and remote config ----

    /** Stores the rating answer for this version; the rate prompt ignores answers from others. */
    public void saveRating(Context context, int value) {
        // apply writes asynchronously, so failures are not reported to the caller.
        context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putInt("IS_RATED", value)
                .putInt("VER_RATED", getVersionCode())
                .apply();
    }

    /** Makes the last fetched remote config values the active ones. */
    public void refreshRemoteConfig() {
        // This only activates values; a fetch must already have completed for anything new to take
        // effect.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
    }
}
