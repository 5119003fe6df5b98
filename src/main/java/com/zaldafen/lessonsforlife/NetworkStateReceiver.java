/*
 * Runs a content check on a connectivity broadcast that carries extras, and stops checking for the
 * day once one succeeds. It compares today's ddMMyy date with the date saved in private
 * preferences. If they differ and a network is connected or connecting, it keeps the broadcast
 * alive with goAsync and starts a background thread. That thread initializes the app, takes the
 * shared Wi-Fi lock, starts the engines and waits for the first quote within an 8-second budget
 * counted from onReceive. Today's date is stored only when a quote arrives, so a day that fails is
 * retried on the next broadcast.
 */
package com.zaldafen.lessonsforlife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.storage.StorageException;
import com.caldemex.ExtendedThread;
import com.caldemex.NoDiskSpaceException;
import com.caldemex.ThreadTimeout;
import com.caldemex.TimeoutRunnable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetworkStateReceiver extends BroadcastReceiver {
    private final String TAG = "lfl.NetworkStateReceiv";
    private final String LAST_CHECK_KEY = "lastInternetCheck";
    /**
     * prefs and currentDate are fields because doWork on the background thread reads them after
     * onReceive has returned.
     */
    private SharedPreferences prefs = null;
    private String currentDate = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras == null) return;

        prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Locale.US keeps the digits and pattern fixed whatever the device locale, so the stored
        // string compares reliably; ddMMyy changes once per local day.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy", Locale.US);
        currentDate = formatter.format(new Date());
        String lastCheckedDate = prefs.getString(LAST_CHECK_KEY, null);

        // Returns when today's date is already stored.
        if(currentDate.equals(lastCheckedDate)) return;

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service nothing is checked and no date is recorded.
        if(manager == null) return;
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnectedOrConnecting()) {
            // goAsync keeps the broadcast alive past onReceive until finisher.finish(). finish()
            // is called on the no-disk-space path and in onFinished.
            final PendingResult finisher = this.goAsync();
            final long startTime = System.currentTimeMillis();
            Thread thread = new Thread(new TimeoutRunnable(new ThreadTimeout(new ExtendedThread() {
                @Override
                public final boolean shouldRun() {
                    try {
                        SharedStaticFields.initializeApp(context);
                    } catch (NoDiskSpaceException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        finisher.finish();
                        return false;
                    }

                    SharedStaticFields.acquireWifiLock();
                    return true;
                }

                @Override
                public final void doWork() {
                    try {
                        SharedStaticFields.initializeEngines(context);
                        // Remaining budget is 8000 ms minus the time elapsed since startTime. For
                        // example, if initialization took 3000 ms, waitForFirstQuote gets 5000 ms.
                        // The value can be zero or negative when setup runs past 8 s.
                        long timeout = 8000L - (System.currentTimeMillis() - startTime);
                        if(SharedStaticFields.engine.waitForFirstQuote(timeout)) {
                            prefs.edit().putString(LAST_CHECK_KEY, currentDate).apply();
                        }
                    } catch (ParseException|StorageException|IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public final void onFinished() {
                    // Ends the goAsync broadcast and gives up the Wi-Fi lock taken in shouldRun.
                    finisher.finish();
                    SharedStaticFields.releaseWifiLock();
                }
            })));

            thread.start();
        }
    }
}
