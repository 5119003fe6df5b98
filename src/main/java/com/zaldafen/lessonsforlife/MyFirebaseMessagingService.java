package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.caldemex.AppUtils;

/**
 * Shows the messages sent to the app as notifications that open it.
 */
final class MyFirebaseMessagingService {
    static void showNotification(Context context, String title, String text) {
        Intent intent = SharedStaticFields.createRestartIntent(context.getApplicationContext());
        SharedStaticFields.putNotificationSourceExtra(intent, "fromFBNotification");
        AppUtils.getInstance().showNotification(context, title, text, intent, null,
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), null, null, true);
    }
}
