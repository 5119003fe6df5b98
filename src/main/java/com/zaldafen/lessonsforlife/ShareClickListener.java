package com.zaldafen.lessonsforlife;

import android.view.View;

import com.caldemex.AppUtils;

/**
 * Shares the quote text with the via_our_app suffix appended directly, then flags an interstitial.
 * Rows of the community list pass their activity, rows of the user's own list their load task.
 */
final class ShareClickListener implements View.OnClickListener {

    final CommunityQuotesActivity activity;
    final UserQuotesActivity.QuotesLoadTask task;
    final CachedFile item;

    ShareClickListener(CommunityQuotesActivity activity, CachedFile item) {
        this.activity = activity;
        this.task = null;
        this.item = item;
    }

    ShareClickListener(UserQuotesActivity.QuotesLoadTask task, CachedFile quote) {
        this.activity = null;
        this.task = task;
        this.item = quote;
    }

    @Override
    public final void onClick(View v) {
        if (task != null) {
            String title = task.activity.getResources().getString(R.string.share_lesson);
            String text = item.category + task.activity.getResources().getString(R.string.via_our_app);
            AppUtils.shareText(task.activity, title, text);
            // UserQuotesActivity.onResume reads and clears this flag when the user returns from
            // sharing.
            task.activity.shareAdPending = true;
            return;
        }
        AppUtils.shareText(activity, activity.getResources().getString(R.string.share_lesson), item.category + activity.getResources().getString(R.string.via_our_app));
        activity.analytics.logEvent(SharedStaticFields.eventNames[68], null);

        // onResume reads this flag to show the interstitial once the user returns from the share
        // target.
        activity.adPending = true;
    }
}
