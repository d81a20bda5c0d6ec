/*
 * A DataLayer with no behaviour of its own; it only passes the factory to the DataLayer
 * constructor.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;

public final class ItemLoader extends DataLayer {
  public ItemLoader(final DataLayerFactory factory) {
    super(factory);
  }
}
