package com.talrerel.osmose.android.activities;

import android.view.View;

/**
 * Forwards clicks to the splash screen.
 */
final class SplashSecondClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    private SplashSecondClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(SplashScreenActivity activity) {
        return new SplashSecondClickListener(activity);
    }

    /**
     * Same shape as the other splash listeners, but clicks always go to askOfflineMode, keeping their
     * handlers separate.
     */
    @Override public final void onClick(View view) {
        activity.askOfflineMode();
    }
}
