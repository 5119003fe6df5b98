/*
 * Sets a bitmap as the device wallpaper on a background thread, then shows a short toast with the
 * success or failure message. Only the first bitmap passed to execute is used, and a null message
 * suppresses its toast.
 */
package com.caldemex;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public final class WallpaperTask extends ExtendedAsyncTask<Bitmap, Void, Boolean> {

    private final Context context;
    private final String successMessage;
    private final String failureMessage;

    public WallpaperTask(Context context, String successMessage, String failureMessage) {
        this.context = context;
        this.successMessage = successMessage;
        this.failureMessage = failureMessage;
    }

    public static void setWallpaper(Context context, Bitmap bitmap) throws IOException {
        WallpaperManager.getInstance(context).setBitmap(bitmap);
    }

    @Override
    public final Boolean runInBackground(Bitmap[] bitmaps) {
        return this.setWallpaperBitmap(bitmaps);
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        // success is false only when setBitmap threw an IOException, which is also printed and
        // sent to Crashlytics.
        if (success) {
            if (this.successMessage != null)
                Toast.makeText(this.context, this.successMessage, Toast.LENGTH_SHORT).show();
        } else if (this.failureMessage != null) {
            Toast.makeText(this.context, this.failureMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private synchronized Boolean setWallpaperBitmap(Bitmap... bitmaps) {
        // At least one bitmap is required; an empty array throws here instead of returning false.
        Bitmap bitmap = bitmaps[0];
        try {
            WallpaperTask.setWallpaper(this.context, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }

        return true;
    }
}
