package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;

import com.talrerel.osmose.core.cache.SceneController.PartAction;

import com.talrerel.osmose.core.scene.changes.PartRemoval;

import java.util.Set;

/**
 * Reports each part of the set as UNLOADING_FROM_CACHE_ERROR for the request. The set is held
 * by reference, so changes made to it before run are seen.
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
    for (final FurniturePart part : (Set<FurniturePart>) items) {
      loader.presenter.state.onPartAction(PartAction.UNLOADING_FROM_CACHE_ERROR, request.configuration, part,
          request.partChooserItem);
    }
  }
}
