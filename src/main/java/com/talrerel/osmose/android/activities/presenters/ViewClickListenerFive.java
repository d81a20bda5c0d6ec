package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

/**
 * View click listener bound to one SettingsController; each click passes the clicked view to
 * openAbout.
 */
final class ViewClickListenerFive implements View.OnClickListener {
    private final SettingsController target;

    private ViewClickListenerFive(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static View.OnClickListener create(SettingsController settingsController) {
        return new ViewClickListenerFive(settingsController);
    }

    @Override
    public final void onClick(View view) {
        this.target.openAbout(view);
    }
}
