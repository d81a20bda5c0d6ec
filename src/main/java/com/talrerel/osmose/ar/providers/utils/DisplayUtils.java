package com.talrerel.osmose.ar.providers.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Display helpers for the AR providers.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The metrics of the activity's display.
     */
    public static DisplayMetrics getDisplayMetrics(final Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
