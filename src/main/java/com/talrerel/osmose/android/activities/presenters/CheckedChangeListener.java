package com.talrerel.osmose.android.activities.presenters;

import android.widget.CompoundButton;

/**
 * Toggle listener bound to one SettingsController with no catalog captured; the button and its new
 * checked state go to toggleAntialias.
 */
final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingsController target;

    private CheckedChangeListener(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static CompoundButton.OnCheckedChangeListener create(SettingsController settingsController) {
        return new CheckedChangeListener(settingsController);
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.target.toggleAntialias(compoundButton, isChecked);
    }
}
