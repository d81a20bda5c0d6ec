package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;

/**
 * Applies the one LoadingState captured at creation to its ConfiguratorController through
 * hideQueuedDialog; running it again reuses that same state.
 */
final class RunnableTask implements Runnable {
    private final LoadingState item;
    private final ConfiguratorController target;

    private RunnableTask(ConfiguratorController configuratorController, LoadingState loadingState) {
        this.target = configuratorController;
        this.item = loadingState;
    }

    public static Runnable create(ConfiguratorController configuratorController, LoadingState loadingState) {
        return new RunnableTask(configuratorController, loadingState);
    }

    @Override
    public final void run() {
        ConfiguratorController.hideQueuedDialog(this.target, this.item);
    }
}
