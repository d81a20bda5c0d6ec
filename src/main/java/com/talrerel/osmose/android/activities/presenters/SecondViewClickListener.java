package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

/**
 * View click listener bound to one SettingsController; each click passes the clicked view to
 * SettingsController.confirmDownloadAll.
 */
final class SecondViewClickListener implements View.OnClickListener {
    private final SettingsController target;

    private SecondViewClickListener(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static View.OnClickListener create(SettingsController settingsController) {
        return new SecondViewClickListener(settingsController);
    }

    @Override
    public final void onClick(View view) {
        this.target.confirmDownloadAll(view);
    }
}
