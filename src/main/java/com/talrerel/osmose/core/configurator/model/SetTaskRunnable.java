package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.scene.changes.PartRemoval;

import java.util.Set;

/**
 * Defers ConfiguratorModel.access$2300. The set is held by reference, so changes made to it before
 * run are seen.
 */
final class SetTaskRunnable implements Runnable {
  private final ConfiguratorModel loader;

  private final Set items;

  private final PartRemoval request;

  private SetTaskRunnable(
      final ConfiguratorModel loader, final Set items, final PartRemoval request) {
    this.loader = loader;
    this.items = items;
    this.request = request;
  }

  public static Runnable create(
      final ConfiguratorModel loader, final Set items, final PartRemoval request) {
    return new SetTaskRunnable(loader, items, request);
  }

  @Override
  public void run() {
    ConfiguratorModel.access$2300(loader, items, request);
  }
}
