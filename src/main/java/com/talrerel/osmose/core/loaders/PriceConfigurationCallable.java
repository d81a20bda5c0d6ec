/*
 * Captures a loader and an id so PriceConfigurationLoader's cache can call fetchPriceConfiguration
 * for that id only on a miss; the fetched configuration is returned unchanged.
 */
package com.talrerel.osmose.core.loaders;

import java.util.concurrent.Callable;

final class PriceConfigurationCallable implements Callable {
  private final PriceConfigurationLoader loader;
  private final long id;

  private PriceConfigurationCallable(PriceConfigurationLoader loader, long id) {
    this.loader = loader;
    this.id = id;
  }

  public static Callable create(PriceConfigurationLoader loader, long id) {
    return new PriceConfigurationCallable(loader, id);
  }

  @Override
  public final Object call() {
    return this.loader.fetchPriceConfiguration(this.id);
  }
}
