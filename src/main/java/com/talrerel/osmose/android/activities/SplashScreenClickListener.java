/*
 * Click listener that cancels the splash screen's download whichever view was clicked; the
 * activity reference is kept for as long as the listener lives.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

final class SplashScreenClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    private SplashScreenClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cancelDownload();
    }

    public static View.OnClickListener create(SplashScreenActivity activity) {
        return new SplashScreenClickListener(activity);
    }
}
