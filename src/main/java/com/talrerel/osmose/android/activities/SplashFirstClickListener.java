package com.talrerel.osmose.android.activities;

import android.view.View;

/**
 * Forwards clicks to the splash screen.
 */
final class SplashFirstClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    private SplashFirstClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(SplashScreenActivity activity) {
        return new SplashFirstClickListener(activity);
    }

    /**
     * Each splash listener routes to its own host method; this one always calls login on
     * the stored activity.
     */
    @Override public final void onClick(View view) {
        activity.login();
    }
}
