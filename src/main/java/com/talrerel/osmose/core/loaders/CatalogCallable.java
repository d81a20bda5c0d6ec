/*
 * Wraps a FurnitureLoader and a Catalog as a DeferredCall, so the catalog's field search runs only
 * when call is invoked; whatever searchFields returns is passed back unchanged.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.functional.DeferredCall;

final class CatalogCallable implements DeferredCall {
  private final FurnitureLoader loader;
  private final Catalog catalog;

  private CatalogCallable(FurnitureLoader loader, Catalog catalog) {
    this.loader = loader;
    this.catalog = catalog;
  }

  public static DeferredCall create(FurnitureLoader loader, Catalog catalog) {
    return new CatalogCallable(loader, catalog);
  }

  @Override
  public final Object call() {
    return this.loader.searchFields(this.catalog);
  }
}
