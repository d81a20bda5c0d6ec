/*
 * Loader bound to a DataLayerFactory that adds nothing to DataLayer beyond passing the factory to
 * its constructor.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;

public final class DefaultLoader extends DataLayer {
  public DefaultLoader(final DataLayerFactory factory) {
    super(factory);
  }
}
