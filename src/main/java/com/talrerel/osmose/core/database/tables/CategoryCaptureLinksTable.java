/*
 * Defines the category_capture_links table, which links a category id to a capture id. Its DDL
 * creates two indexes, one on category_id and one on capture_id. Incoming sync rows flow through
 * prepareUpdates into CategoryCaptureLinksMapper, which calls back into mapRow. CategoryTable
 * reads this table through a correlated subselect.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class CategoryCaptureLinksTable extends BaseTable {

  public CategoryCaptureLinksTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType source) {
    super(database, source);
  }

  @Override
  public void clearAll() {
    // Creates the table and both of its indexes. The indexes serve lookups by category_id, such as
    // the capture subselect in CategoryTable.buildCategoryQuery, and lookups by capture_id.
    database
        .database
        .execute(
            "CREATE TABLE category_capture_links ("
                + "_id INTEGER PRIMARY KEY,"
                + "category_id INTEGER,"
                + "capture_id INTEGER "
                + ")");
    database
        .database
        .execute(
            "CREATE INDEX category_capture_links_category_id_idx ON category_capture_links(category_id ASC)");
    database
        .database
        .execute(
            "CREATE INDEX category_capture_links_capture_id_idx ON category_capture_links(capture_id ASC)");
  }

  @Override
  protected void recreateTable(final boolean record) {
    // Drops only category_capture_links. The record flag is passed through to TableUtils.dropTable
    // unchanged.
    TableUtils.dropTable(
        database.database, "category_capture_links", record);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(final Flowable<MapParameters> parameters) {
    return parameters.map(CategoryCaptureLinksMapper.getInstance());
  }

  /**
   * Turns one incoming parameter map into a TableRows holding exactly one row for
   * category_capture_links. The incoming key "id" becomes the _id primary key.
   */
  static TableRows mapRow(final MapParameters parameters) {
    final List<TypedValues> categoryCaptureLinks = new ArrayList<>();
    final TypedValues values = new TypedValues();
    // Each getNullableLong result is stored as is, so a key missing from the input leaves that
    // column without a concrete value rather than a default such as 0.
    values.putLong("_id", parameters.getNullableLong("id"));
    values.putLong(
        "category_id",
        parameters.getNullableLong("category_id"));
    values.putLong(
        "capture_id",
        parameters.getNullableLong("capture_id"));

    categoryCaptureLinks.add(values);
    return new TableRows("category_capture_links", categoryCaptureLinks);
  }

  @Override
  public String getTableName() {
    return "category_capture_links";
  }

  @Override
  public List<Pair<String, String>> getTableColumns() {
    // Returns a new empty list on every call, so this table declares no extra columns through this
    // method.
    return Lists.newArrayList();
  }
}
