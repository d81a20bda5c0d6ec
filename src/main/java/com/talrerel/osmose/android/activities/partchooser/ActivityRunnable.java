/*
 * Lets a call to showUserFeedback be handed to anything that accepts a Runnable. The fragment and
 * activity stay referenced until the runnable itself is dropped, so they remain reachable while it
 * is queued.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;

/**
 * Holds the fragment and activity given at creation. Running it hands both to
 * VisualizationFragment2.showUserFeedback.
 */
final class ActivityRunnable implements Runnable {

    private final VisualizationFragment2 fragment;
    private final Activity activity;

    private ActivityRunnable(VisualizationFragment2 fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    public static Runnable create(VisualizationFragment2 fragment, Activity activity) {
        return new ActivityRunnable(fragment, activity);
    }

    @Override
    public final void run() {
        VisualizationFragment2.showUserFeedback(fragment, activity);
    }
}
