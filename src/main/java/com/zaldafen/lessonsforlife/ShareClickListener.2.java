package com.zaldafen.lessonsforlife;

import android.view.View;

import com.caldemex.AppUtils;

/**
 * Shares the quote text with the via_our_app suffix appended directly, then flags an interstitial.
 */
final class ShareClickListener implements View.OnClickListener {
    final UserQuotesActivity.QuotesLoadTask task;
    final CachedFile quote;

    ShareClickListener(UserQuotesActivity.QuotesLoadTask task, CachedFile quote) {
        this.task = task;
        this.quote = quote;
    }

    @Override
    public final void onClick(View v) {
        new StringBuilder().append("Sharing quote: ").append(quote.category);
        String title = task.activity.getResources().getString(R.string.share_lesson);
        String text = quote.category + task.activity.getResources().getString(R.string.via_our_app);
        AppUtils.shareText(task.activity, title, text);
        // UserQuotesActivity.onResume reads and clears this flag when the user returns from
        // sharing.
        task.activity.shareAdPending = true;
    }
}
