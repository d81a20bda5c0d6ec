package com.talrerel.osmose.android.state;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.presenters.ConfiguratorController;

/**
 * Process-wide references to the presenters that other parts of the app reach without a host.
 */
public final class ControllerRegistry {
    public static final ControllerRegistry INSTANCE = new ControllerRegistry();

    /** The configurator presenter currently started, absent when none is. */
    public Optional<ConfiguratorController> configuratorController = Optional.absent();

    private ControllerRegistry() {
    }
}
