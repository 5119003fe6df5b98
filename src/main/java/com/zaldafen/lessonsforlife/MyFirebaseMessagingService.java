/*
 * Turns each incoming push message into a scheduled notification through NotificationJob.
 * showNotification is the display step, and it opens the app through the restart intent tagged as
 * coming from a push message.
 */
package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.caldemex.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

/**
 * Receives the messages sent to the app and shows each, at its time, as a notification that opens it.
 */
public final class MyFirebaseMessagingService extends FirebaseMessagingService {
    /** The data's "time" is in milliseconds since the epoch; a message without one shows now. */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing title or text is passed on as null, and a time that is not a number makes
        // Long.parseLong throw NumberFormatException.
        String time = data.get("time");
        NotificationJob.scheduleNotification(this, data.get("title"), data.get("text"),
                time == null ? new Date() : new Date(Long.parseLong(time)));
    }

    static void showNotification(Context context, String title, String text) {
        Intent intent = SharedStaticFields.createRestartIntent(context.getApplicationContext());
        // SplashActivity checks this extra to log its push-notification event.
        SharedStaticFields.putNotificationSourceExtra(intent, "fromFBNotification");
        AppUtils.showNotification(context, title, text, intent, null,
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), null, null, true);
    }
}
