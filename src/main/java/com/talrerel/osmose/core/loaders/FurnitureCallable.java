/*
 * Defers FurnitureLoader.loadFurnitureLinks for one captured loader behind a DeferredCall, so link
 * loading runs only when call is invoked and its result is returned as is.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.util.functional.DeferredCall;

public final class FurnitureCallable implements DeferredCall {
  private final FurnitureLoader loader;

  private FurnitureCallable(FurnitureLoader loader) {
    this.loader = loader;
  }

  public static DeferredCall create(FurnitureLoader loader) {
    return new FurnitureCallable(loader);
  }

  @Override
  public final Object call() {
    return FurnitureLoader.loadFurnitureLinks(this.loader);
  }
}
