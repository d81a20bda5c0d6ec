/*
 * Adapts CollectionTable.mapRow to an RxJava Function, so that prepareUpdates can pass one shared
 * instance to Flowable.map.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;

import io.reactivex.functions.Function;

final class CollectionMapper implements Function<MapParameters, TableRows> {
  private static final CollectionMapper INSTANCE = new CollectionMapper();

  private CollectionMapper() {
    super();
  }

  public static Function<MapParameters, TableRows> getInstance() {
    return CollectionMapper.INSTANCE;
  }

  @Override
  public TableRows apply(final MapParameters parameters) {
    return CollectionTable.mapRow(parameters);
  }
}
