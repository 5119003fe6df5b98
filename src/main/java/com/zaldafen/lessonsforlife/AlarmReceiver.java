/*
 * Posts the daily quote notification when the alarm broadcast arrives. onReceive calls goAsync and
 * hands the work to a new thread, because app initialization and bitmap decoding are too slow for
 * the receiver's main-thread callback; that thread must end the broadcast through the
 * PendingResult. The worker initializes shared state, holds a Wi-Fi lock while building the
 * notification, uses the image DailyQuoteEngine supplies or else a random packaged drawable, shows
 * the notification and logs an event.
 */
package com.zaldafen.lessonsforlife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.AppUtils;
import com.caldemex.NoDiskSpaceException;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until the worker thread calls
        // pendingResult.finish().
        final PendingResult pendingResult = goAsync();

        // A receiver may run in a process started just for this broadcast, so Firebase and
        // Crashlytics are initialized here before any logging instead of relying on an activity
        // having done it.
        FirebaseApp.initializeApp(context);
        Fabric.with(context, new Crashlytics());
        Crashlytics.log("AlarmReceiver_onReceive");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fallback images, one chosen at random when the engine supplies no notification
                // image.
                final int[] notificationImageResources = new int[]{
                        R.drawable.notif1,
                        R.drawable.notif2,
                        R.drawable.notif3,
                        R.drawable.notif4,
                        R.drawable.notif5,
                        R.drawable.notif6,
                        R.drawable.notif7,
                        R.drawable.notif8,
                        R.drawable.notif9,
                        R.drawable.notif10,
                        R.drawable.notif11,
                        R.drawable.notif12,
                        R.drawable.notif13,
                        R.drawable.notif14,
                        R.drawable.notif15,
                        R.drawable.notif16,
                        R.drawable.notif17,
                        R.drawable.notif18,
                        R.drawable.notif19,
                        R.drawable.notif20,
                        R.drawable.notif21,
                        R.drawable.notif22,
                        R.drawable.notif23,
                        R.drawable.notif24,
                        R.drawable.notif25,
                };

                FirebaseAnalytics analytics = SharedStaticFields.initAnalytics(context);
                try {
                    // On NoDiskSpaceException the failure is logged as event 52, the broadcast is
                    // finished and no notification is shown.
                    SharedStaticFields.initializeApp(context);
                } catch (NoDiskSpaceException e) {
                    e.printStackTrace();
                    analytics.logEvent(SharedStaticFields.eventNames[52], SharedStaticFields.getUserInfoBundle(context));
                    Crashlytics.logException(e);
                    pendingResult.finish();
                    return;
                }

                // Released in the finally below, so the lock is dropped even if building or
                // posting the notification throws.
                SharedStaticFields.acquireWifiLock();

                try {
                    // Tapping the notification launches the restart intent carrying the
                    // "fromNotification" source extra.
                    Intent dailyQuoteIntent = SharedStaticFields.createRestartIntent(context.getApplicationContext());
                    SharedStaticFields.putNotificationSourceExtra(dailyQuoteIntent, "fromNotification");

                    Bitmap notificationImage = com.zaldafen.lessonsforlife.DailyQuoteEngine.getNotificationImage();

                    if (notificationImage == null) {
                        Crashlytics.log("AlarmReceiver using packaged imaged");

                        Random random = new Random();
                        // nextInt(length) returns 0 to 24 for the 25 drawables, so every index is
                        // in range.
                        int index = random.nextInt(notificationImageResources.length);

                        int imageRes = notificationImageResources[index];
                        notificationImage = BitmapFactory.decodeResource(context.getResources(), imageRes, new BitmapFactory.Options());
                    } else {
                        Crashlytics.log("AlarmReceiver received notification image");
                    }

                    String title = AppUtils.getAppName(context);
                    String text = context.getResources().getString(R.string.notification);
                    Bitmap smallIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    long[] vibrationPattern = new long[]{500, 500};
                    AppUtils.showNotification(context, title, text, dailyQuoteIntent, notificationImage, smallIcon, AppUtils.getNotificationColor(), vibrationPattern, false);

                    // Logged with a null bundle, unlike the user-info bundle the other events
                    // attach.
                    analytics.logEvent(SharedStaticFields.eventNames[43], null);
                    // Finished inside the try, before the finally releases the Wi-Fi lock.
                    pendingResult.finish();
                }finally {
                    SharedStaticFields.releaseWifiLock();
                }

                Crashlytics.log("AlarmReceiver done");
            }
        }).start();
    }
}
