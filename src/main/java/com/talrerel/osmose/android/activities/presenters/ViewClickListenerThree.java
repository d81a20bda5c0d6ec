package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

/**
 * View click listener bound to one SettingsController; each click passes the clicked view to
 * resetRenderer.
 */
final class ViewClickListenerThree implements View.OnClickListener {
    private final SettingsController target;

    private ViewClickListenerThree(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static View.OnClickListener create(SettingsController settingsController) {
        return new ViewClickListenerThree(settingsController);
    }

    @Override
    public final void onClick(View view) {
        this.target.resetRenderer(view);
    }
}
