package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.scene.changes.PartAddition;

/** Hands a part addition over to the configurator model when run. */
public final class ModelLoadTask implements Runnable {
    private final PartAddition request;

    private ModelLoadTask(final PartAddition request) {
        super();
        this.request = request;
    }

    /**
     * The request is captured now and passed on only when run() executes.
     */
    public static Runnable create(final PartAddition request) {
        return new ModelLoadTask(request);
    }

    @Override
    public final void run() {
        // Runs whenever the executor calls run(), which may be after the request has changed.
        ConfiguratorModel.resetTheme(this.request);
    }
}
