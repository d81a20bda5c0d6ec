/*
 * insert returns a long identifier, update rewrites an existing configuration, and delete reports
 * its result through a boolean. Each select reads rows for one long identifier into a
 * PropertyCache.
 */
package com.talrerel.osmose.core.c.d.store;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * Stores configurations with their accessories and shades.
 */
public interface ConfigurationStore {
  long insert(Configuration config);

  void update(Configuration config);

  PropertyCache selectConfigurations(long id);

  PropertyCache selectAccessories(long id);

  PropertyCache selectShades(long id);

  boolean delete(long configurationId);
}
