package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.files.FileInfo;

import io.b.d.g;

/**
 * Creates a part loader from a {@link FileInfo} container.
 */
final class PartLoaderFactory implements g {

  /**
   * Stateless, so one instance is shared.
   */
  private final static  PartLoaderFactory INSTANCE = new PartLoaderFactory();

  private PartLoaderFactory() {}

  public static g getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(Object o) {
    // Any input other than a FileInfo fails with ClassCastException.
    return new PartLoader((FileInfo) o);
  }
}
