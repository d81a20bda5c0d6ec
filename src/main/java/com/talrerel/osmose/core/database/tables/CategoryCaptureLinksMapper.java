/*
 * Adapts CategoryCaptureLinksTable.mapRow to an RxJava Function, so that prepareUpdates can pass
 * one shared stateless instance to Flowable.map.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;

import io.reactivex.functions.Function;

final class CategoryCaptureLinksMapper implements Function<MapParameters, TableRows> {
  /**
   * Holds no state, so one instance serves every stream. The private constructor makes this the
   * only instance.
   */
  private static final CategoryCaptureLinksMapper INSTANCE = new CategoryCaptureLinksMapper();

  private CategoryCaptureLinksMapper() {
    super();
  }

  public static Function<MapParameters, TableRows> getInstance() {
    return CategoryCaptureLinksMapper.INSTANCE;
  }

  @Override
  public TableRows apply(final MapParameters parameters) {
    return CategoryCaptureLinksTable.mapRow(parameters);
  }
}
