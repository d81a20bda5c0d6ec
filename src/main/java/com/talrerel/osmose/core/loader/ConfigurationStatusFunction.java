/*
 * Stateless singleton that wraps ConfiguratorOpener.configurationStatus as an RxJava Function, so
 * openConfigurations can map each configuration to VALID or NO_MODEL_ERROR in its stream.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import io.reactivex.functions.Function;

final class ConfigurationStatusFunction implements Function<Configuration, ConfiguratorOpener.ConfigurationStatus> {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final ConfigurationStatusFunction INSTANCE = new ConfigurationStatusFunction();

    private ConfigurationStatusFunction() {
    }

    public static Function<Configuration, ConfiguratorOpener.ConfigurationStatus> instance() {
        return ConfigurationStatusFunction.INSTANCE;
    }

    @Override
    public ConfiguratorOpener.ConfigurationStatus apply(final Configuration configuration) {
        return ConfiguratorOpener.configurationStatus(configuration);
    }

}
