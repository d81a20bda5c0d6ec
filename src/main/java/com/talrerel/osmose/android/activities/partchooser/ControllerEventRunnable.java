package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.engine.listener.CommandObservable;

/**
 * Carries one CommandObservable.CommandAction to MainVisualizationFragment.access$4300, which
 * receives it together with the bound fragment when run executes.
 */
final class ControllerEventRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final CommandObservable.CommandAction command;

    private ControllerEventRunnable(MainVisualizationFragment fragment, CommandObservable.CommandAction command) {
        this.fragment = fragment;
        this.command = command;
    }

    public static Runnable create(MainVisualizationFragment fragment, CommandObservable.CommandAction command) {
        return new ControllerEventRunnable(fragment, command);
    }

    @Override public void run() {
        MainVisualizationFragment.access$4300(fragment, command);
    }
}
