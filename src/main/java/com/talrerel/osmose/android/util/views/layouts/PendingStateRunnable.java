package com.talrerel.osmose.android.util.views.layouts;

/**
 * Runnable that calls {@link TalrerelButtonLayout#removeItemViews(TalrerelButtonLayout.ViewAnchor, TalrerelButtonLayout.ButtonItem)}.
 */
public final class PendingStateRunnable implements Runnable {
    /**
     * {@link TalrerelButtonLayout} used.
     */
    private final TalrerelButtonLayout layout;
    /**
     * {@link TalrerelButtonLayout.ViewAnchor} to apply.
     */
    private final TalrerelButtonLayout.ViewAnchor state;
    /**
     * {@link TalrerelButtonLayout.ButtonItem} whose state is set.
     */
    private final TalrerelButtonLayout.ButtonItem callback;

    /**
     * Create a new {@link PendingStateRunnable}.
     * @param layout {@link TalrerelButtonLayout} used.
     * @param state {@link TalrerelButtonLayout.ViewAnchor} to apply.
     * @param callback {@link TalrerelButtonLayout.ButtonItem} whose state is set.
     */
    private PendingStateRunnable(final TalrerelButtonLayout layout,
                                 final TalrerelButtonLayout.ViewAnchor state,
                                 final TalrerelButtonLayout.ButtonItem callback) {
        // The arguments are captured as they are now. removeItemViews sees them only when run() is
        // called, against whatever state the layout has at that time.
        this.layout = layout;
        this.state = state;
        this.callback = callback;
    }

    /**
     * Create a new {@link PendingStateRunnable}.
     * @param layout {@link TalrerelButtonLayout} used.
     * @param state {@link TalrerelButtonLayout.ViewAnchor} to apply.
     * @param callback {@link TalrerelButtonLayout.ButtonItem} whose state is set.
     * @return A new {@link PendingStateRunnable}.
     */
    public static Runnable create(final TalrerelButtonLayout layout,
                                  final TalrerelButtonLayout.ViewAnchor state,
                                  final TalrerelButtonLayout.ButtonItem callback) {
        // Instances are built only through this factory and returned as a plain Runnable, so
        // callers depend on no more than run().
        return new PendingStateRunnable(layout, state, callback);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void run() {
        // Arguments are not checked here; a null state or callback reaches removeItemViews unchanged.
        layout.removeItemViews(state, callback);
    }
}
