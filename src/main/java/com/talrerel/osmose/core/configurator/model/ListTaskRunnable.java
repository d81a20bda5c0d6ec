package com.talrerel.osmose.core.configurator.model;

import java.util.List;

/**
 * Runs each Runnable of the captured list, which is held by reference, then clears it.
 */
final class ListTaskRunnable implements Runnable {
  private final List items;

  private ListTaskRunnable(final List items) {
    this.items = items;
  }

  public static Runnable create(final List items) {
    return new ListTaskRunnable(items);
  }

  @Override
  public void run() {
    for (final Runnable finisher : (List<Runnable>) items) {
      finisher.run();
    }
    items.clear();
  }
}
