/*
 * Click listener that asks the splash screen to retry, ignoring which view was clicked; instances
 * come only from create, because the constructor is private.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

final class SplashScreenRetryClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    private SplashScreenRetryClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.retry();
    }

    public static View.OnClickListener create(SplashScreenActivity activity) {
        return new SplashScreenRetryClickListener(activity);
    }
}
