/*
 * Packages ArLoadingHelpDialog.hideLoadingImage on two views as a Runnable so it can be posted and
 * executed later.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Defers ArLoadingHelpDialog.hideLoadingImage on two views, keeping their order: firstView first, then
 * secondView.
 */
public final class ViewPairRunnable implements Runnable {
    private final View firstView;
    /**
     * Held by reference from creation; swapping the create arguments swaps the views' roles in
     * hideLoadingImage.
     */
    private final View secondView;

    private ViewPairRunnable(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
    }

    public static Runnable create(View firstView, View secondView) {
        return new ViewPairRunnable(firstView, secondView);
    }

    @Override public void run() {
        ArLoadingHelpDialog.hideLoadingImage(firstView, secondView);
    }
}
