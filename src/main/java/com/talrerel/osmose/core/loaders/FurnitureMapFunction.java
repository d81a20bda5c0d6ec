/*
 * Guava Function that builds furniture from each PropertyCache input through the captured loader
 * and temp data. The same captured map is handed to every buildFurniture call.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Map;

final class FurnitureMapFunction implements Function {
  private final FurnitureLoader loader;
  private final Furniture.FurnitureTempData data;
  /**
   * Stored by reference at creation and shared by every apply call on this instance.
   */
  private final Map map;

  private FurnitureMapFunction(FurnitureLoader loader, Furniture.FurnitureTempData data, Map map) {
    this.loader = loader;
    this.data = data;
    this.map = map;
  }

  public static Function create(FurnitureLoader loader, Furniture.FurnitureTempData data, Map map) {
    return new FurnitureMapFunction(loader, data, map);
  }

  @Override
  public final Object apply(Object input) {
    return this.loader.buildFurniture(this.data, (PropertyCache) input, this.map);
  }
}
