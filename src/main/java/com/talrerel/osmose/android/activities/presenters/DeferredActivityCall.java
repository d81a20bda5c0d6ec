package com.talrerel.osmose.android.activities.presenters;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;

/** Runnable that forwards its captured arguments to the controller when run. */
final class DeferredActivityCall implements Runnable {

    private final ConfiguratorController activity;
    private final LoadingState item;
    private final Optional optionalItem;
    private final boolean flag;

    private DeferredActivityCall(
        final ConfiguratorController activity,
        final LoadingState item, final Optional optionalItem, final boolean flag
    ) {
        this.activity = activity;
        this.item = item;
        this.optionalItem = optionalItem;
        this.flag = flag;
    }

    /**
     * Arguments are stored unchecked, so a null is only met when run executes and passes it to
     * showQueuedDialog, not here.
     */
    public static Runnable create(
        final ConfiguratorController activity,
        final LoadingState item, final Optional optionalItem, final boolean flag
    ) {
        return new DeferredActivityCall(activity, item, optionalItem, flag);
    }

    @Override public final void run() {
        // The fields are final, so every run repeats the call with the same captured values.
        ConfiguratorController.showQueuedDialog(activity, item, optionalItem, flag);
    }
}
