package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;

/**
 * Forwards every animator frame to TalrerelAnimatedView.handleAnimationUpdate for one view,
 * keeping that view referenced as long as the animator holds this listener.
 */
final class ViewAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {

    private final TalrerelAnimatedView view;

    private ViewAnimationUpdater(final TalrerelAnimatedView view) {

        this.view = view;
    }

    public static ValueAnimator.AnimatorUpdateListener create(final TalrerelAnimatedView view) {

        return new ViewAnimationUpdater(view);
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {

        TalrerelAnimatedView.handleAnimationUpdate(view, animation);
    }
}
