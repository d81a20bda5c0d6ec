package com.talrerel.osmose.android.interfaces.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * Told when a configuration of a configuration list is checked or unchecked.
 */
public interface ConfigurationCheckListener {
    void setConfigurationSelected(Configuration configuration, boolean selected);
}
