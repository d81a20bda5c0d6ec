/*
 * One-method callback delivering a ConfigurationRepository chooser entry.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;

public interface TypeListener {
    void onType(ConfigurationRepository.ChooserEntry type);
}
