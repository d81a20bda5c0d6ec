/*
 * Stateless singleton that wraps ConfiguratorOpener.mergeStatuses as an RxJava BiFunction;
 * openConfigurations passes it to reduce to fold all configuration statuses into one result.
 */
package com.talrerel.osmose.core.loader;

import io.reactivex.functions.BiFunction;

final class ConfigurationStatusReducer implements BiFunction<ConfiguratorOpener.ConfigurationStatus, ConfiguratorOpener.ConfigurationStatus, ConfiguratorOpener.ConfigurationStatus> {

    private static final ConfigurationStatusReducer INSTANCE = new ConfigurationStatusReducer();

    private ConfigurationStatusReducer() {
    }

    public static BiFunction<ConfiguratorOpener.ConfigurationStatus, ConfiguratorOpener.ConfigurationStatus, ConfiguratorOpener.ConfigurationStatus> instance() {
        return ConfigurationStatusReducer.INSTANCE;
    }

    @Override
    public ConfiguratorOpener.ConfigurationStatus apply(final ConfiguratorOpener.ConfigurationStatus left, final ConfiguratorOpener.ConfigurationStatus right) {
        // Reduce calls this with the running result as left and the next configuration's status as
        // right.
        return ConfiguratorOpener.mergeStatuses(left, right);
    }

}
