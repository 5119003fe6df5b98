/*
 * Reschedules the daily notification when this broadcast arrives and restarts the random wallpaper
 * if it is running. Firebase, Crashlytics and shared app state are initialized first; running out
 * of disk space abandons the rest.
 */
package com.zaldafen.lessonsforlife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.caldemex.NoDiskSpaceException;

import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

public class BootReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        FirebaseApp.initializeApp(context);
        Fabric.with(context, new Crashlytics());
        Crashlytics.log("BootReceiver onReceive");
        try
        {
            SharedStaticFields.initializeApp(context);
        }
        catch (NoDiskSpaceException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }

        // If the stored notification time is still ahead, showToday is true; a 20:00 notification
        // with the broadcast at 08:00 yields true.
        Date notificationDate = SharedStaticFields.getNotificationDate(context);
        boolean showToday = notificationDate.after(new Date());
        if (showToday)
        {
            Crashlytics.log("BootReceiver showToday");
        }
        SharedStaticFields.createDailyNotification(context, showToday);

        if (SharedStaticFields.isWallpaperRunning(context))
        {
            Crashlytics.log("BootReceiver starting random wallpaper");
            // Stopped before starting, so the wallpaper schedule restarts from a stopped state.
            WallpaperNotificationReceiver.stopRandomWallpaper(context);
            WallpaperNotificationReceiver.startRandomWallpaper(context);
        }
    }
}
