/*
 * Click listener that calls openHome on the splash screen, ignoring which view was clicked; create
 * is the only way to build one.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

final class SplashScreenSkipClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    private SplashScreenSkipClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openHome();
    }

    public static View.OnClickListener create(SplashScreenActivity activity) {
        return new SplashScreenSkipClickListener(activity);
    }
}
