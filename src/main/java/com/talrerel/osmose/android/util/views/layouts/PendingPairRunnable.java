package com.talrerel.osmose.android.util.views.layouts;

/**
 * Runnable that calls {@link TalrerelButtonLayout#animateItemIn(TalrerelButtonLayout.ButtonItem, TalrerelButtonLayout.ButtonItem)}.
 */
public final class PendingPairRunnable implements Runnable  {
    /**
     * {@link TalrerelButtonLayout} used.
     */
    private final TalrerelButtonLayout layout;
    /**
     * First {@link TalrerelButtonLayout.ButtonItem}.
     */
    private final TalrerelButtonLayout.ButtonItem first;
    /**
     * Second {@link TalrerelButtonLayout.ButtonItem}.
     */
    private final TalrerelButtonLayout.ButtonItem second;

    /**
     * Create a new {@link PendingPairRunnable}.
     * @param layout {@link TalrerelButtonLayout} used.
     * @param first First {@link TalrerelButtonLayout.ButtonItem}.
     * @param second Second {@link TalrerelButtonLayout.ButtonItem}.
     */
    private PendingPairRunnable(final TalrerelButtonLayout layout,
                                final TalrerelButtonLayout.ButtonItem first,
                                final TalrerelButtonLayout.ButtonItem second) {
        // The items are captured now; the swap only happens when run() is called, whatever the
        // layout holds by then.
        this.layout = layout;
        this.first = first;
        this.second = second;
    }

    /**
     * Create a new {@link PendingPairRunnable}.
     * @param layout {@link TalrerelButtonLayout} used.
     * @param first First {@link TalrerelButtonLayout.ButtonItem}.
     * @param second Second {@link TalrerelButtonLayout.ButtonItem}.
     * @return A new {@link PendingPairRunnable}.
     */
    public static Runnable create(final TalrerelButtonLayout layout,
                                  final TalrerelButtonLayout.ButtonItem first,
                                  final TalrerelButtonLayout.ButtonItem second) {
        // Instances are built only through this factory and returned as a plain Runnable, so
        // callers depend on no more than run().
        return new PendingPairRunnable(layout, first, second);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void run() {
        // The order of first and second is passed on exactly as given to create.
        layout.animateItemIn(first, second);
    }
}
