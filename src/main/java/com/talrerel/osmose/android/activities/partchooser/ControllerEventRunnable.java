/*
 * Wraps a call to MainVisualizationFragment.onRecapOpened as a Runnable so it can be posted or
 * queued and executed later.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.app.listener.ToolboxListener;

/**
 * Carries one ToolboxListener.CommandAction to MainVisualizationFragment.onRecapOpened, which
 * receives it together with the bound fragment when run executes.
 */
final class ControllerEventRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    /**
     * Fixed at creation and held by reference; each run passes the same command, so repeated runs
     * repeat the identical call.
     */
    private final ToolboxListener.CommandAction command;

    private ControllerEventRunnable(MainVisualizationFragment fragment, ToolboxListener.CommandAction command) {
        this.fragment = fragment;
        this.command = command;
    }

    public static Runnable create(MainVisualizationFragment fragment, ToolboxListener.CommandAction command) {
        return new ControllerEventRunnable(fragment, command);
    }

    @Override public void run() {
        fragment.onRecapOpened(command);
    }
}
