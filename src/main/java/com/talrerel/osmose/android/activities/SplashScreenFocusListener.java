/*
 * Focus listener that hands the view it was created with, the view whose focus changed and the new
 * focus flag to the splash screen's static focus handler, so that handler sees both views.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

final class SplashScreenFocusListener implements View.OnFocusChangeListener {
    private final View view;

    private SplashScreenFocusListener(android.view.View view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        SplashScreenActivity.onInputFocusChange(view, focusedView, hasFocus);
    }

    public static View.OnFocusChangeListener create(View view) {
        return new SplashScreenFocusListener(view);
    }
}
