/*
 * Base for data layers bound to their factory; load() does nothing.
 */
package com.talrerel.osmose.core.cache3;

public abstract class DataLayer {

  public final DataLayerFactory factory;

  public DataLayer(DataLayerFactory factory) {
    this.factory = factory;
  }

  public void load() {}
}
