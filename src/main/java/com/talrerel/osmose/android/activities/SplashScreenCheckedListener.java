/*
 * Forwards every checked-state change of a compound button to the splash screen's download-all
 * setting, passing the new value unchanged; the button argument is ignored, so one listener can
 * serve several buttons.
 */
package com.talrerel.osmose.android.activities;

import android.widget.CompoundButton;

final class SplashScreenCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SplashScreenActivity activity;

    private SplashScreenCheckedListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.setDownloadAll(isChecked);
    }

    public static CompoundButton.OnCheckedChangeListener create(SplashScreenActivity activity) {
        return new SplashScreenCheckedListener(activity);
    }
}
