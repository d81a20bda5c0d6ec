/*
 * Maps each stream element to a new PartLoader for an RxJava pipeline; one shared instance with no
 * fields serves all callers, and any element that is not a FileInfo fails the cast.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.files.FileInfo;

import io.reactivex.functions.Function;

/**
 * Creates a part loader from a {@link FileInfo} container.
 */
final class PartLoaderFactory implements Function<Object, Object> {

  private final static  PartLoaderFactory INSTANCE = new PartLoaderFactory();

  private PartLoaderFactory() {}

  public static Function<Object, Object> getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(Object o) {
    return new PartLoader((FileInfo) o);
  }
}
