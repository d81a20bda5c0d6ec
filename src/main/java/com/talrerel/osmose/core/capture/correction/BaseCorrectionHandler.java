package com.talrerel.osmose.core.capture.correction;

import com.talrerel.osmose.core.chooser.config.ProjectPresenter;

/**
 * Holds the presenter a handler works against from setContext until release.
 */
public abstract class BaseCorrectionHandler implements CorrectionHandler {
    protected ProjectPresenter context;

    /**
     * Define the context where this handler is allowed to operate.
     * @param context Current context.
     */
    public final void setContext(final ProjectPresenter context) {
        this.context = context;
    }

    /**
     * Release all resources and forget the context.
     * @see #onRelease()
     */
    public final void release() {
        // Runs before the context is cleared, so onRelease can still use it.
        this.onRelease();
        this.context = null;
    }

    /**
     * Override to release resources.
     * @see #release()
     */
    protected abstract void onRelease();
}
