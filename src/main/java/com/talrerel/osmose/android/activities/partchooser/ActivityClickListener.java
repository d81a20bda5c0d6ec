package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

/**
 * Click listener bound to one activity; each click passes that activity and the clicked view to
 * ArLoadingHelpDialog.openMarkerPage.
 */
final class ActivityClickListener implements View.OnClickListener {
    private final Activity activity;

    private ActivityClickListener(Activity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(Activity activity) {
        return new ActivityClickListener(activity);
    }

    @Override public void onClick(View view) {
        ArLoadingHelpDialog.openMarkerPage(activity, view);
    }
}
