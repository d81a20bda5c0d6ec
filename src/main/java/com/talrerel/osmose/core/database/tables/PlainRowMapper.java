/*
 * Wraps AccessoriesTable.toTableRows as a shared RxJava Function that casts each input to
 * MapParameters, ready for Flowable.map.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import io.reactivex.functions.Function;

final class PlainRowMapper implements Function {

  private static final PlainRowMapper instance = new PlainRowMapper();

  private PlainRowMapper() {}

  public static Function getInstance() {
    return instance;
  }

  @Override
  public final Object apply(Object o) {
    return AccessoriesTable.toTableRows((MapParameters) o);
  }
}
