/*
 * Closes the sort dialog and leaves the running loader and its sort order unchanged.
 */
package com.zaldafen.lessonsforlife;

import android.app.Dialog;
import android.view.View;

final class SortCancelListener implements View.OnClickListener {

    final CommunityQuotesActivity activity;
    final Dialog dialog;

    SortCancelListener(CommunityQuotesActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
