/*
 * Wraps a ConfiguratorModel.subscribe call so that it can be handed to anything that accepts a
 * Runnable.
 */
package com.talrerel.osmose.core.configurator.model;

import io.reactivex.Single;

/**
 * Holds the model, scheduler and action, and hands all three unchanged to
 * ConfiguratorModel.subscribe when run.
 */
final class ObservableTaskRunnable implements Runnable {
  private final ConfiguratorModel loader;

  private final Single scheduler;

  private final Runnable action;

  private ObservableTaskRunnable(
      final ConfiguratorModel loader, final Single scheduler, final Runnable action) {
    this.loader = loader;
    this.scheduler = scheduler;
    this.action = action;
  }

  public static Runnable create(
      final ConfiguratorModel loader, final Single scheduler, final Runnable action) {
    return new ObservableTaskRunnable(loader, scheduler, action);
  }

  @Override
  public void run() {
    // Each run calls subscribe again with the same Single and action references.
    loader.subscribe(scheduler, action);
  }
}
