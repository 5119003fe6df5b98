/*
 * Click handler for a quote row's approve button. Each click builds a new ModerateQuoteTask on the
 * owning QuoteApproverActivity, with the APPROVE action and the row's cached file name as the
 * quote id, and runs it in the background.
 */
package com.zaldafen.lessonsforlife;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

final class ApproveClickListener implements View.OnClickListener {
    final QuoteApproverActivity activity;
    final CachedFile cachedFile;
    final Button approveButton;
    final Button deleteButton;

    ApproveClickListener(QuoteApproverActivity activity, CachedFile file, Button approveButton, Button deleteButton) {
        this.activity = activity;
        this.cachedFile = file;
        this.approveButton = approveButton;
        this.deleteButton = deleteButton;
    }

    @Override
    public final void onClick(View view) {
        QuoteApproverActivity.ModerateQuoteTask task = activity.new ModerateQuoteTask(
                cachedFile.name,
                QuoteApproverActivity.ActionType.APPROVE,
                approveButton,
                deleteButton);

        // The thread pool executor lets several rows be moderated at the same time. Both buttons
        // go to the task so it can hide and later restore them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
}
