/*
 * Stores links between a fieldable object, identified by id and type, and a product sheet field,
 * holding either a text or a numeric value. Synced records flow through prepareUpdates, which
 * turns each incoming map into one row for this table. buildSelectQuery reads those rows back,
 * joined to product_sheet_field, for a batch of fieldable ids of one type. clearAll creates the
 * table and its index, and recreateTable passes the table name and flag to TableUtils.dropTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.DynamicFieldLinkIndexes;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.FieldSearches;
import com.talrerel.osmose.core.model.enums.fields.FieldableType;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DynamicFieldLinkTable extends BaseTable implements FieldSearches {

  public DynamicFieldLinkTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    // Declares six columns in the order the cursor types in buildSelectQuery rely on.
    // fieldable_id, fieldable_type and product_sheet_field_id are NOT NULL, so the database
    // rejects an insert that lacks any of them.
    database.database.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "fieldable_id INTEGER NOT NULL,"
            + "fieldable_type TEXT NOT NULL,"
            + "product_sheet_field_id INTEGER NOT NULL,"
            + "text_value TEXT,"
            + "numeric_value REAL "
            + ")");
    // The index statement from DynamicFieldLinkIndexes can only run once the table above exists.
    database.database.execute(DynamicFieldLinkIndexes.fieldableIndex);
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.database, getTableName(), createOnlyIfNotExists);
  }

  @Override
  public final Flowable<TableRows> prepareUpdates(
      Flowable<MapParameters> modelObjects) {
    return modelObjects.map(
        modelObject -> {
          final FieldableType fieldableType;
          // The type is resolved before any value is written. If parsing fieldable_type throws
          // IllegalArgumentException, the record yields a TableRows with no rows, so it is skipped
          // instead of failing the stream. A missing key is read as an empty string before
          // parsing.
          try {
            String type = modelObject.getStringOrDefault("fieldable_type", "");
            fieldableType = FieldableType.safeFromValue(type);
          } catch (IllegalArgumentException e) {
            return new TableRows(getTableName(), Collections.emptyList());
          }

          final List<TypedValues> result = new ArrayList<>();

          TypedValues values = new TypedValues();
          values.putLong("_id", modelObject.getNullableLong("id"));
          values.putLong(
              "fieldable_id", modelObject.getNullableLong("fieldable_id"));
          // Stores the parsed type's server value rather than the raw input string.
          values.putString("fieldable_type", fieldableType.serverValue());
          values.putLong(
              "product_sheet_field_id",
              modelObject.getNullableLong("product_sheet_field_id"));
          values.putString(
              "text_value", modelObject.getNullableString("text_value"));
          values.putDouble(
              "numeric_value", modelObject.getNullableDouble("numeric_value"));
          result.add(values);

          // Each record that passes the type check becomes a single-row TableRows named after this
          // table.
          return new TableRows(getTableName(), result);
        });
  }

  @Override
  public final String getTableName() {
    return "dynamic_field_link";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    // No table and column pairs are reported here; a new empty list is returned on each call.
    return Lists.newArrayList();
  }

  @Override
  public final PropertyCache buildSelectQuery(
      Collection<Long> fieldableIDs, final FieldableType fieldableType) {
    // Uses no explicit column list for dynamic_field_link. It joins product_sheet_field._id to
    // product_sheet_field_id and filters on the given type's server value and on fieldable_id
    // within fieldableIDs.
    final QueryBuilder query =
        QueryBuilder.create(100)
            .select(getTableName(), false)
            .from(getTableName())
            .join(
                new QueryBuilder.Join(
                    "product_sheet_field",
                    "_id",
                    getTableName(),
                    "product_sheet_field_id"))
            .where(
                getTableName(), "fieldable_type", fieldableType.serverValue())
            .whereIn(getTableName(), "fieldable_id", fieldableIDs);

    // The types must match the result columns position by position: _id LONG, fieldable_id LONG,
    // fieldable_type STRING, product_sheet_field_id LONG, text_value STRING, numeric_value
    // BIG_DECIMAL. Reordering either side misreads the values.
    return database.database.query(
        query.toString(),
        // Order matter
        CursorReader.DataType.LONG,
        CursorReader.DataType.LONG,
        CursorReader.DataType.STRING,
        CursorReader.DataType.LONG,
        CursorReader.DataType.STRING,
        CursorReader.DataType.BIG_DECIMAL);
  }
}
