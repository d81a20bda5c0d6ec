/*
 * Adds no logic of its own: it binds one bar to an animator's update callback and hands the
 * animator on unchanged.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;

/**
 * Forwards every animation frame to TalrerelProgressBar.updateProgress for the bar given at
 * creation.
 */
final class ProgressBarUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final TalrerelProgressBar bar;

    private ProgressBarUpdateListener(TalrerelProgressBar bar) {
        this.bar = bar;
    }

    /**
     * Returns the platform listener type, so the concrete class stays hidden inside the package.
     */
    public static ValueAnimator.AnimatorUpdateListener create(TalrerelProgressBar bar) {
        return new ProgressBarUpdateListener(bar);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator va) {
        TalrerelProgressBar.updateProgress(bar, va);
    }
}
