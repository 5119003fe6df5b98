package com.zaldafen.lessonsforlife;

import android.view.View;

import com.caldemex.AppUtils;

final class ShareClickListener implements View.OnClickListener {

    final CommunityQuotesActivity activity;
    final CachedFile item;

    ShareClickListener(CommunityQuotesActivity activity, CachedFile item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        AppUtils.shareText(activity, activity.getResources().getString(R.string.share_lesson), item.category + activity.getResources().getString(R.string.via_our_app));
        activity.analytics.logEvent(SharedStaticFields.eventNames[68], null);

        // onResume reads this flag to show the interstitial once the user returns from the share
        // target.
        activity.adPending = true;
    }
}
