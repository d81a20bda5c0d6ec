package com.talrerel.osmose.android.activities.presenters;

import android.widget.CompoundButton;

/**
 * Shared single instance holding no controller; check changes go to the static
 * SettingsController.enableHelp with button and state.
 */
final class CheckedChangeListenerThree implements CompoundButton.OnCheckedChangeListener {
    private static final CompoundButton.OnCheckedChangeListener INSTANCE = new CheckedChangeListenerThree();

    private CheckedChangeListenerThree() {
    }

    public static CompoundButton.OnCheckedChangeListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SettingsController.enableHelp(compoundButton, isChecked);
    }
}
