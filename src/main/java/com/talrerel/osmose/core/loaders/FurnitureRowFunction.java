/*
 * Guava Function that turns each PropertyCache input into furniture by calling the captured
 * loader's buildFurniture with the captured temp data.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import java.util.Collections;

final class FurnitureRowFunction implements Function {
  private final FurnitureLoader loader;
  private final Furniture.FurnitureTempData data;

  private FurnitureRowFunction(FurnitureLoader loader, Furniture.FurnitureTempData data) {
    this.loader = loader;
    this.data = data;
  }

  public static Function create(FurnitureLoader loader, Furniture.FurnitureTempData data) {
    return new FurnitureRowFunction(loader, data);
  }

  @Override
  public final Object apply(Object input) {
    // An empty map is always passed as the third argument, so rows built here never get extra
    // entries, unlike FurnitureMapFunction.
    return this.loader.buildFurniture(this.data, (PropertyCache) input, Collections.emptyMap());
  }
}
