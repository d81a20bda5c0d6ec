package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.loader.PartLoader;

/**
 * Shared stateless listener that forwards each current and target count from PartLoader to
 * a progress line on standard output.
 */
final class ProgressListener implements PartLoader.ProgressCounter.CountListener {
  private static final ProgressListener INSTANCE = new ProgressListener();

  private ProgressListener() {}

  public static PartLoader.ProgressCounter.CountListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onUpdate(final long current, final long target) {
    System.out.println("Downloading furniture data : " + 100L * target / current);
  }
}
