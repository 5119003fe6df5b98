package com.zaldafen.lessonsforlife;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Toggles the current device's vote on a community quote row. It chooses the VoteUpdaterAsync
 * argument from whether the store holds an entry for the quote's name, and the task then updates
 * the row's counter and icon.
 */
final class VoteClickListener implements View.OnClickListener {

    final CommunityQuotesActivity activity;
    final TextView countView;
    final ImageView iconView;
    final CachedFile item;

    VoteClickListener(CommunityQuotesActivity activity, TextView countView, ImageView iconView, CachedFile item) {
        this.activity = activity;
        this.countView = countView;
        this.iconView = iconView;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        VoteUpdaterAsync task = new VoteUpdaterAsync(activity.store, activity, countView, iconView, item.name, true);
        // Toggle vote
        if (activity.store.exists(item.name)) {
            // An existing entry sends argument 2 and logs cq_downvote; otherwise argument 1 and
            // cq_vote.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
            activity.analytics.logEvent("cq_downvote", null);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
            activity.analytics.logEvent("cq_vote", null);
        }
    }
}
