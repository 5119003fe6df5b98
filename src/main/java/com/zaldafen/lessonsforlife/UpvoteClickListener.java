/*
 * Handles taps on a community quote's upvote icon. Quotes not yet approved (viewed false) only get
 * a pending-approval toast; approved ones start a VoteUpdaterAsync whose argument depends on
 * whether the quote store already has an entry for the quote's name.
 */
package com.zaldafen.lessonsforlife;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

final class UpvoteClickListener implements View.OnClickListener {
    final UserQuotesActivity.QuotesLoadTask task;
    final CachedFile quote;
    final TextView countView;
    final ImageView iconView;

    UpvoteClickListener(UserQuotesActivity.QuotesLoadTask task, CachedFile quote, TextView countView, ImageView iconView) {
        this.task = task;
        this.quote = quote;
        this.countView = countView;
        this.iconView = iconView;
    }

    @Override
    public final void onClick(View v) {
        if(!quote.viewed) {
            final String feedback = task.activity.getResources().getString(R.string.upvote_pending_approval);
            Toast.makeText(task.activity, feedback, Toast.LENGTH_SHORT).show();
        }
        else {
            VoteUpdaterAsync updaterAsync = new VoteUpdaterAsync(task.activity.quoteStore, task.activity, countView, iconView, quote.name, true);
            // Passes 2 when quoteStore.exists reports the quote's name and 1 when it does not; the
            // same count and icon views are handed over for the updater to change.
            if(task.activity.quoteStore.exists(quote.name)) {
                updaterAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
            }
            else {
                updaterAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
            }
        }
    }
}
