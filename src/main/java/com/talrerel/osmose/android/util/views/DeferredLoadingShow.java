/*
 * Runnable that show posts to the loading layout's queue; it applies the indicator's state once
 * the current UI pass completes.
 */
package com.talrerel.osmose.android.util.views;

final class DeferredLoadingShow implements Runnable {

    private final LoadingIndicators.LoadingIndicator indicator;

    private DeferredLoadingShow(LoadingIndicators.LoadingIndicator indicator) {
        this.indicator = indicator;
    }

    public static Runnable create(LoadingIndicators.LoadingIndicator indicator) {
        return new DeferredLoadingShow(indicator);
    }

    @Override
    public final void run() {
        // The fade direction comes from visible at run time, so an intervening hide makes this
        // fade out instead of in.
        indicator.animate();
    }
}
