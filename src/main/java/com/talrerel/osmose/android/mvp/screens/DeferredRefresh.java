/*
 * Packages a visibility change for a search-fields view as a Runnable, so it can be posted and run
 * later. The animation flag and mode are captured at creation time.
 */
package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * Runs a deferred call on a {@link BaseFragmentContract.SearchFieldsBase}.
 */
final class DeferredRefresh implements Runnable {
    private final BaseFragmentContract.SearchFieldsBase target;
    private final boolean animated;
    private final ViewAnimations.AnimationMode mode;

    private DeferredRefresh(
        final BaseFragmentContract.SearchFieldsBase target,
        final boolean animated,
        final ViewAnimations.AnimationMode mode
    ) {
        this.target = target;
        this.animated = animated;
        this.mode = mode;
    }

    public static Runnable create(
        final BaseFragmentContract.SearchFieldsBase target,
        final boolean animated,
        final ViewAnimations.AnimationMode mode
    ) { return new DeferredRefresh(target, animated, mode); }

    @Override
    public final void run() {
        // The fields are final, so this call uses the values given to create, not any that changed
        // afterwards.
        target.setVisible(animated, mode);
    }
}
