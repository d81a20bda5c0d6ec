/*
 * Singleton RxJava function that casts each incoming item to FileInfo and wraps it in a new
 * PartLoader; any other item type fails with ClassCastException.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.files.FileInfo;

/** Maps a {@link FileInfo} to a {@link PartLoader}. */
final class CaptureMapper implements io.reactivex.functions.Function<Object, Object> {
  private static final CaptureMapper INSTANCE = new CaptureMapper();

  private CaptureMapper() {
  }

  public static io.reactivex.functions.Function<Object, Object> getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object fileInfo) {
    return new PartLoader(
        (FileInfo) fileInfo
    );
  }
}
