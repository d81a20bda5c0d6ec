package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import io.b.d.g;

/**
 * Stateless singleton that hands each record to AccessoriesTable.toTableRows.
 */
final class PlainRowMapper implements g {

  private static final PlainRowMapper instance = new PlainRowMapper();

  private PlainRowMapper() {}

  public static g getInstance() {
    return instance;
  }

  @Override
  public final Object apply(Object o) {
    return AccessoriesTable.toTableRows((MapParameters) o);
  }
}
