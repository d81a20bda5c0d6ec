/*
 * Defines the collections table and maps each incoming collection parameter map to one row of it
 * through CollectionMapper and mapRow. As a FileSearches implementation, it also answers bulk
 * lookups that return the id, name and technical information of the requested collections.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.FileSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionTable extends BaseTable implements FileSearches {

  public CollectionTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType source) {
    super(database, source);
  }

  @Override
  public void clearAll() {
    // Creates the collections table. Unlike the category tables, it creates no secondary index.
    database
        .database
        .execute(
            "CREATE TABLE collections ("
                + "_id INTEGER PRIMARY KEY,"
                + "catalog_id INTEGER,"
                + "name TEXT,"
                + "reference TEXT,"
                + "observation TEXT,"
                + "technical_information TEXT,"
                + "technical_description TEXT,"
                + "style TEXT,"
                + "provider_id INTEGER,"
                + "provider_name TEXT,"
                + "designer_name TEXT,"
                + "congres TEXT,"
                + "active BOOLEAN,"
                + "web_sending BOOLEAN "
                + ")");
  }

  @Override
  protected void recreateTable(final boolean record) {
    TableUtils.dropTable(database.database, "collections", record);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(final Flowable<MapParameters> parameters) {
    return parameters.map(CollectionMapper.getInstance());
  }

  /**
   * Builds a single-row TableRows for collections. catalog_id, name and reference get defaults,
   * while the other columns keep whatever getNullable returns.
   */
  static TableRows mapRow(final MapParameters parameters) {
    final List<TypedValues> collections = new ArrayList<>();
    final TypedValues values = new TypedValues();
    values.putLong("_id", parameters.getNullableLong("id"));
    // A missing catalog_id is stored as 0 and a missing name or reference as an empty string, not
    // left without a value.
    values.putLong(
        "catalog_id",
        parameters.getLongOrDefault("catalog_id", 0L));
    values.putString(
        "name", parameters.getStringOrDefault("name", ""));
    values.putString(
        "reference", parameters.getStringOrDefault("reference", ""));
    values.putString(
        "observation",
        parameters.getNullableString("observation"));
    // The incoming key is "technical_informations" while the column is technical_information.
    values.putString(
        "technical_information",
        parameters.getNullableString("technical_informations"));
    values.putString(
        "technical_description",
        parameters.getNullableString("technical_description"));
    values.putString("style", parameters.getNullableString("style"));
    values.putLong(
        "provider_id", parameters.getNullableLong("provider_id"));
    values.putString(
        "provider_name",
        parameters.getNullableString("provider_name"));
    values.putString(
        "designer_name",
        parameters.getNullableString("designer_name"));
    values.putString(
        "congres", parameters.getNullableString("congres"));
    // Both flags default to false when absent.
    values.putBoolean(
        "active", parameters.getBoolean("active", false));
    values.putBoolean(
        "web_sending", parameters.getBoolean("web_sending", false));

    collections.add(values);
    return new TableRows("collections", collections);
  }

  @Override
  public String getTableName() {
    return "collections";
  }

  @Override
  public List<Pair<String, String>> getTableColumns() {
    return Lists.newArrayList();
  }

  @Override
  public PropertyCache findSummariesByIds(final Collection<Long> ids) {
    // Selects the three summary columns for rows whose _id is in the given ids, using a single IN
    // clause.
    final String query =
        QueryBuilder.create(60)
            .select(
                "collections",
                false,
                "_id",
                "name",
                "technical_information")
            .from("collections")
            .whereIn(
                "collections",
                "_id",
                ids)
            .toString();
    return database
        .database
        .query(
            query,
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING);
  }
}
