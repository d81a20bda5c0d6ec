/*
 * Runnable that hide posts with a delay, so a just-shown indicator stays on screen for its minimum
 * time before fading.
 */
package com.talrerel.osmose.android.util.views;

final class DelayedLoadingHide implements Runnable {

    private final LoadingIndicators.LoadingIndicator indicator;

    private DelayedLoadingHide(LoadingIndicators.LoadingIndicator indicator) {
        this.indicator = indicator;
    }

    public static Runnable create(LoadingIndicators.LoadingIndicator indicator) {
        return new DelayedLoadingHide(indicator);
    }

    @Override
    public final void run() {
        // If show ran during the delay, visible is true again and this call fades the layout back
        // in.
        indicator.animate();
    }
}
