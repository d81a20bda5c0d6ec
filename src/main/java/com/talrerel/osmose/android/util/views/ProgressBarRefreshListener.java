/*
 * Adds no logic of its own: a single bar reference lets one animator's listener drive exactly that
 * bar, and the animator is passed on unchanged.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;

/**
 * Forwards every animation frame to TalrerelProgressBar.refreshProgress for the bar given at
 * creation.
 */
final class ProgressBarRefreshListener implements ValueAnimator.AnimatorUpdateListener {

    private final TalrerelProgressBar bar;

    private ProgressBarRefreshListener(TalrerelProgressBar bar) {
        this.bar = bar;
    }

    /**
     * The return type is the platform listener interface, so callers do not depend on this class.
     */
    public static ValueAnimator.AnimatorUpdateListener create(TalrerelProgressBar bar) {
        return new ProgressBarRefreshListener(bar);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator va) {
        TalrerelProgressBar.refreshProgress(bar, va);
    }
}
