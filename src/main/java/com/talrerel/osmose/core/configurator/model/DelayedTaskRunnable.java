package com.talrerel.osmose.core.configurator.model;

import com.google.common.base.Optional;

/**
 * Defers ConfiguratorModel.selectChooserItem with the captured values. The delay is only passed on and
 * is not waited for here.
 */
public final class DelayedTaskRunnable implements Runnable {
  private final ConfiguratorModel loader;

  private final long delay;

  private final Optional result;

  private DelayedTaskRunnable(
      final ConfiguratorModel loader, final long delay, final Optional result) {
    this.loader = loader;
    this.delay = delay;
    this.result = result;
  }

  public static Runnable create(
      final ConfiguratorModel loader, final long delay, final Optional result) {
    return new DelayedTaskRunnable(loader, delay, result);
  }

  @Override
  public void run() {
    ConfiguratorModel.selectChooserItem(loader, delay, result);
  }
}
