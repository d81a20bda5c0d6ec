package com.talrerel.osmose.android.util.views.layouts;

import android.view.View;

/**
 * Runnable that calls {@link TalrerelButtonLayout#removeView(View)} with the given {@link View}.
 */
final class PendingViewRunnable implements Runnable {
    /**
     * {@link TalrerelButtonLayout} used.
     */
    private final TalrerelButtonLayout layout;
    /**
     * {@link View} to remove.
     */
    private final View view;

    /**
     * Constructs a new {@link PendingViewRunnable}.
     * @param layout {@link TalrerelButtonLayout} used.
     * @param view {@link View} to remove.
     */
    private PendingViewRunnable(final TalrerelButtonLayout layout, final View view) {
        // The view is captured now and removed only when run() is called.
        this.layout = layout;
        this.view = view;
    }

    /**
     * Constructs a new {@link PendingViewRunnable}.
     * @param layout {@link TalrerelButtonLayout} used.
     * @param view {@link View} to remove.
     * @return A newly constructed {@link PendingViewRunnable}.
     */
    public static Runnable create(final TalrerelButtonLayout layout, final View view) {
        // The class is package-private, so only code in this package builds these, and only
        // through this factory.
        return new PendingViewRunnable(layout, view);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void run() {
        // Arguments are not checked here; a null view reaches removeView unchanged.
        layout.removeView(view);
    }
}
