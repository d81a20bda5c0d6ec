package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Once the animation ends, replaces the content of a view group with a new view and fades it in.
 */
public final class ViewReplaceListener extends AnimatorListenerAdapter {

    /**
     * The animator to detach the listener.
     */
    final ObjectAnimator animator;
    /**
     * The new view.
     */
    final View view;
    /**
     * The parent viewGroup, to which the new view will be added.
     */
    final ViewGroup viewGroup;
    /**
     * The duration; the fade in lasts half of it.
     */
    final long duration;

    /**
     * Creates a listener.
     *
     * @param animator      The source animation.
     * @param viewGroup     The parent ViewGroup.
     * @param view          The new view.
     */
    public ViewReplaceListener(final ObjectAnimator animator, final ViewGroup viewGroup,
                               final View view) {
        // (0) Default initialization.
        super();
        this.animator = animator;
        this.viewGroup = viewGroup;
        this.view = view;
        // The duration is fixed at 200 ms, so the fade in takes 100 ms.
        duration = 200;
    }

    /**
     * The listener detaches from the animator given at construction, so it must be attached to
     * that same animator.
     */
    @Override
    public final void onAnimationEnd(final Animator animation) {
        // (1) We detach the listener.
        animator.removeListener(this);

        // (2) The view group content is replaced by the new, hidden, view.
        viewGroup.removeAllViews();
        // Alpha is 0 before the view is added, so it never shows opaque ahead of the fade.
        view.setAlpha(0);
        viewGroup.addView(view);

        // (3) We fade the new view in.
        AnimatorManager.animateProperty(view, AnimatorManager.AnimatedProperty.ALPHA, view.getAlpha(), 1).setDuration(duration / 2).start();
    }
}
