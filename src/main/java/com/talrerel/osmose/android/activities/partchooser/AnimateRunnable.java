/*
 * Slides the fragment's edge layouts out of view when run: the left and right layouts move
 * horizontally outward by their measured size, the bottom layout moves down, and the top layout
 * moves up only while VisualizationControls.topViewVisible is false. The layouts are read from
 * fragment.controls when run executes, not when created.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.talrerel.osmose.android.util.ViewAnimations;

final class AnimateRunnable implements Runnable {

    @Override public void run() {
        VisualizationControls.LayoutGroup layouts = fragment.controls;
        // One decelerating interpolator is shared by all the animations; each lasts 200 ms and all
        // are started in the same call, so they ease out together.
        final DecelerateInterpolator interpolator = new DecelerateInterpolator(1.4f);
        // translationXBy is relative, so each run shifts again by the measured width; index 0 of
        // the measured size drives horizontal moves, index 1 vertical ones.
        layouts.leftLayout.animate()
                .setInterpolator(interpolator)
                .translationXBy(-ViewAnimations.measureViewSize(
                        layouts.leftLayout,
                        (View) layouts.leftLayout.getParent())[0])
                .setDuration(200)
                .start();
        layouts.rightLayout.animate()
                .setInterpolator(interpolator)
                .translationXBy(ViewAnimations.measureViewSize(
                        layouts.rightLayout,
                        (View) layouts.rightLayout.getParent())[0])
                .setDuration(200)
                .start();
        if (!VisualizationControls.topViewVisible) {
            layouts.topLayout.animate()
                    .setInterpolator(interpolator)
                    .translationYBy(-ViewAnimations.measureViewSize(
                            layouts.topLayout, (View) layouts.topLayout.getParent())[1])
                    .setDuration(200)
                    .start();
        }
        layouts.bottomLayout.animate()
                .setInterpolator(interpolator)
                .translationYBy(ViewAnimations.measureViewSize(
                        layouts.bottomLayout,
                        (View) layouts.bottomLayout.getParent())[1])
                .setDuration(200)
                .start();
    }

    private final VisualizationFragment2 fragment;

    private AnimateRunnable(VisualizationFragment2 fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(VisualizationFragment2 fragment) {
        return new AnimateRunnable(fragment);
    }
}
