package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

/**
 * View click listener bound to one SettingsController; each click passes the clicked view to
 * resetFilters.
 */
final class ViewClickListenerFour implements View.OnClickListener {
    private final SettingsController target;

    private ViewClickListenerFour(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static View.OnClickListener create(SettingsController settingsController) {
        return new ViewClickListenerFour(settingsController);
    }

    @Override
    public final void onClick(View view) {
        this.target.resetFilters(view);
    }
}
