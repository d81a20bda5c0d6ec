package com.talrerel.osmose.android.interfaces.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * Told which configuration was clicked in a configuration list.
 */
public interface ConfigurationClickListener {
    void onConfigurationSelected(Configuration configuration);
}
