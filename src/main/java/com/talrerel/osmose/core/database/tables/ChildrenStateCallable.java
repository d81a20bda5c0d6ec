/*
 * Answers, for one category id, whether any category below it has captures or furnitures. It
 * checks the direct children of that id and recurses into grandchildren through
 * CategoryTable.hasChildren, so every intermediate answer lands in that table's cache. Instances
 * are created per lookup and carry only the table and the id.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.util.functional.DeferredCall;

final class ChildrenStateCallable implements DeferredCall<Boolean> {
  private final CategoryTable table;
  private final long categoryId;

  private ChildrenStateCallable(final CategoryTable table, final long categoryId) {
    this.table = table;
    this.categoryId = categoryId;
  }

  public static DeferredCall<Boolean> of(final CategoryTable table, final long categoryId) {
    return new ChildrenStateCallable(table, categoryId);
  }

  @Override
  public Boolean call() {
    // Reads only the id and the two stored flags of the direct children, those whose parent_id
    // equals categoryId.
    final QueryBuilder query =
        QueryBuilder.create(500)
            .select(
                "categories",
                false,
                "_id",
                "has_captures",
                "has_furnitures")
            .from("categories")
            .where(
                "categories",
                "parent_id",
                categoryId);
    final CursorReader cursor =
        table
            .database
            .database
            .query(
                query.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.BOOLEAN,
                CursorReader.DataType.BOOLEAN);
    try {
      while (cursor.refresh()) {
        final long id = cursor.getLong(0);
        // Returns true on the first child with captures or furnitures, without reading the
        // remaining rows.
        if (cursor.getBoolean(1) || cursor.getBoolean(2))
          return true;
        // A child without its own flags is searched recursively through the table's cached lookup.
        // The result is false only when no row at any depth sets either flag.
        if (table.hasChildren(id)) {
          return true;
        }
      }
    } finally {
      cursor.load();
    }
    return false;
  }
}
