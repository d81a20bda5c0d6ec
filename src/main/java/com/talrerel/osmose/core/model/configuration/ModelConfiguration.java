package com.talrerel.osmose.core.model.configuration;

public final class ModelConfiguration {
  /**
   * Whether the accessories are displayed in recaps.
   */
  public static boolean displayAccessoriesInRecap = true;

  /**
   * This class holds only static state; the private constructor blocks instantiation.
   */
  private ModelConfiguration() {}
}
