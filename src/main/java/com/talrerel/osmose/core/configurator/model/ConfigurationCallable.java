package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.scene.changes.PartRemoval;
import com.talrerel.osmose.core.util.functional.DeferredCall;

/**
 * Defers ConfiguratorModel.getRemovedParts with the given model and removal request until call runs.
 * It holds nothing beyond these two references.
 */
final class ConfigurationCallable implements DeferredCall {
  private final ConfiguratorModel loader;

  private final PartRemoval request;

  private ConfigurationCallable(final ConfiguratorModel loader, final PartRemoval request) {
    this.loader = loader;
    this.request = request;
  }

  public static DeferredCall create(final ConfiguratorModel loader, final PartRemoval request) {
    return new ConfigurationCallable(loader, request);
  }

  @Override
  public Object call() {
    return loader.getRemovedParts(request);
  }
}
