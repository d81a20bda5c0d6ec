/*
 * Adapts a ScrollCallback to a view click listener: each click runs the callback and ignores which
 * view was clicked.
 */
package com.talrerel.osmose.android.mvp.screens;

import android.view.View;

import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

/**
 * Forwards click events together with a {@link ScrollCallback}.
 */
final class ActionClickListener implements View.OnClickListener {
    private final ScrollCallback scrollCallback;

    /**
     * Private, so instances come only from create.
     */
    private ActionClickListener(final ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    /**
     * Returns the plain listener type, which keeps this class hidden from callers.
     */
    public static View.OnClickListener create(final ScrollCallback scrollCallback) {
        return new ActionClickListener(scrollCallback);
    }

    @Override
    public final void onClick(final View view) {
        scrollCallback.run();
    }
}
