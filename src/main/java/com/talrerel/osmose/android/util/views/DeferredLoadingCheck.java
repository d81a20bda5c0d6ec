/*
 * Runnable that showIfEmptyList posts to the loading layout, so the fade is decided after the
 * current UI work finishes.
 */
package com.talrerel.osmose.android.util.views;

final class DeferredLoadingCheck implements Runnable {

    private final LoadingIndicators.LoadingIndicator indicator;

    private DeferredLoadingCheck(LoadingIndicators.LoadingIndicator indicator) {
        this.indicator = indicator;
    }

    public static Runnable create(LoadingIndicators.LoadingIndicator indicator) {
        return new DeferredLoadingCheck(indicator);
    }

    @Override
    public final void run() {
        // animate reads the indicator's visible flag when this runs, not when it was posted, so a
        // later hide can turn it into a fade-out.
        indicator.animate();
    }
}
