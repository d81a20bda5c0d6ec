/*
 * Callbacks receiving a configuration, or a signal that it was cleared.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

public interface ConfigurationListener {
    void onClear();

    void onConfiguration(Configuration configuration);
}
