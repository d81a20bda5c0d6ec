package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

/**
 * View click listener bound to one SettingsController; each click passes the clicked view to
 * confirmUpdate.
 */
final class ViewClickListener implements View.OnClickListener {
    private final SettingsController target;

    private ViewClickListener(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static View.OnClickListener create(SettingsController settingsController) {
        return new ViewClickListener(settingsController);
    }

    @Override
    public final void onClick(View view) {
        this.target.confirmUpdate(view);
    }
}
