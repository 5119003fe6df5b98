package com.zaldafen.lessonsforlife;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RadioButton;

/**
 * Confirms the sort dialog. A loader is replaced only when the chosen order differs from the
 * running loader's order, so picking the same order just closes the dialog without reloading.
 */
final class SortConfirmListener implements View.OnClickListener {

    final CommunityQuotesActivity activity;
    final RadioButton button;
    final Dialog dialog;

    SortConfirmListener(CommunityQuotesActivity activity, RadioButton button, Dialog dialog) {
        this.activity = activity;
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {

        // The most-recent button being checked means MOST_RECENT; any other state means
        // MOST_VOTED.
        CommunityQuotesManager.SortOrder sort = button.isChecked()
                ? CommunityQuotesManager.SortOrder.MOST_RECENT
                : CommunityQuotesManager.SortOrder.MOST_VOTED;

        if (sort != activity.quotesLoader.sortType) {
            activity.analytics.logEvent("cq_sort_" + sort, null);

            // The old loader is cancelled before the new one starts; the new loader's onPreExecute
            // then clears the rows the old one added.
            activity.quotesLoader.cancel(true);
            activity.quotesLoader = activity.new QuotesLoader(sort);
            activity.quotesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        dialog.dismiss();
    }
}
