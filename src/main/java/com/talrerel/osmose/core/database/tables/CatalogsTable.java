/*
 * Owns the local "catalogs" table. clearAll creates its schema and company index, and
 * recreateTable drops it. prepareUpdates turns a stream of server records into rows through
 * CatalogMapper, and buildSelect reads catalogs back, optionally filtered by catalog id or by a
 * category. The column names created here are the keys CatalogMapper writes, and the type list
 * passed to the query follows the same column order, so the three must change together.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.CategorySearches;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

/** Catalogs cache table. */
public final class CatalogsTable extends BaseTable implements CategorySearches {

  /**
   * Creates the table.
   *
   * @param database Target database.
   * @param type Data layer type.
   */
  public CatalogsTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType type) {
    super(database, type);
  }

  /**
   * Creates rather than empties the table and its index; plain CREATE statements fail if the
   * objects already exist, so the table must be absent when this runs, e.g. after recreateTable
   * has dropped it.
   */
  @Override
  public void clearAll() {
    // _id is the integer primary key filled from the server id; measurement_system is the only NOT
    // NULL column, and CatalogMapper always fills it, falling back to METRIC.
    database.database
        .execute(
            "CREATE TABLE catalogs"
                + " (_id INTEGER PRIMARY KEY"
                + ",name TEXT"
                + ",short_name TEXT"
                + ",description TEXT"
                + ",furniture_description_tabs TEXT"
                + ",visualization_mode TEXT"
                + ",company_id INTEGER"
                + ",catalog_photo_style INTEGER"
                + ",photo_style INTEGER"
                + ",accessories_photo_style TEXT"
                + ",x TEXT"
                + ",y TEXT"
                + ",z TEXT"
                + ",currency TEXT"
                + ",primary_category INTEGER"
                + ",secondary_category INTEGER"
                + ",datasheet BOOLEAN"
                + ",extended_cells BOOLEAN"
                + ",price_coefficient REAL"
                + ",option_string_1 TEXT"
                + ",option_string_2 TEXT"
                + ",option_string_3 TEXT"
                + ",option_string_4 TEXT"
                + ",option_string_5 TEXT"
                + ",option_number_1 TEXT"
                + ",option_number_2 TEXT"
                + ",option_number_3 TEXT"
                + ",option_number_4 TEXT"
                + ",option_number_5 TEXT"
                + ",parametric_depth_default REAL"
                + ",parametric_depth_max REAL"
                + ",parametric_depth_min REAL"
                + ",parametric_height_default REAL"
                + ",parametric_height_max REAL"
                + ",parametric_height_min REAL"
                + ",parametric_width_default REAL"
                + ",parametric_width_max REAL"
                + ",parametric_width_min REAL"
                + ",parametric_door_max_width REAL"
                + ",parametric_door_min_width REAL"
                + ",accessory_order TEXT"
                + ",location_order TEXT"
                + ",assembly_theme_order TEXT"
                + ",capture_order TEXT"
                + ",category_order TEXT"
                + ",dressing_theme_order TEXT"
                + ",furniture_order TEXT"
                + ",furniture_variant_order TEXT"
                + ",shade_order TEXT"
                + ",tag_order TEXT"
                + ",zone_order TEXT"
                + ",x_search_enabled BOOLEAN"
                + ",x_search_name TEXT"
                + ",y_search_enabled BOOLEAN"
                + ",y_search_name TEXT"
                + ",z_search_enabled BOOLEAN"
                + ",z_search_name TEXT"
                + ",name_search_enabled BOOLEAN"
                + ",name_search_name TEXT"
                + ",reference_search_enabled BOOLEAN"
                + ",reference_search_name TEXT"
                + ",collection_search_enabled BOOLEAN"
                + ",collection_search_name TEXT"
                + ",provider_search_enabled BOOLEAN"
                + ",provider_search_name TEXT"
                + ",measurement_system TEXT NOT NULL"
                + " )");
    // Speeds queries that filter or join catalogs on company_id.
    database.database.execute("CREATE INDEX catalogs_company_id_idx ON catalogs(company_id ASC)");
  }

  @Override
  protected void recreateTable(final boolean drop) {
    // Delegates to TableUtils.dropTable with the caller's drop flag; what happens when drop is
    // false is decided there.
    TableUtils.dropTable(database.database, "catalogs", drop);
  }

  /** {@inheritDoc} */
  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> observable) {
    // Each incoming record becomes one TableRows with one catalogs row; mapping happens as the
    // Flowable is consumed, and an exception thrown by the mapper ends the stream with an error.
    return observable.map(CatalogMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "catalogs";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    // Returns a new empty list on each call, so no column pairs are reported for this table.
    return Lists.newArrayList();
  }

  /**
   * With cat_id present, categories is joined on categories.catalog_id = catalogs._id and filtered
   * to that category id. Only CATEGORIES is handled; any other search type throws
   * IllegalArgumentException before a query runs. With neither filter present, no where clause is
   * added.
   */
  @Override
  public PropertyCache buildSelect(
      Optional<Long> catalogId, Optional<Pair<CategorySearchType, Long>> cat_id) {
    final QueryBuilder queryBuilder =
        QueryBuilder.create(400).select("catalogs", true, new String[0]).from(new String[] {"catalogs"});
    if (cat_id.isPresent()) {
      queryBuilder.join(new QueryBuilder.Join("categories", "catalog_id", "catalogs", "_id"));
      switch (cat_id.get().first) {
        case CATEGORIES:
          queryBuilder.where("categories", "_id", cat_id.get().second);
          break;
        default:
          throw new IllegalArgumentException("Unknow catalog foreign key type !");
      }
    }
    // The catalog id filter is added after any category filter and independently of it, so both
    // where clauses can apply to one query.
    if (catalogId.isPresent()) {
      queryBuilder.where("catalogs", "_id", catalogId.get());
    }
    // Column types are positional: the 66 entries follow the CREATE TABLE order in clearAll. For
    // example, the seventh, company_id, is read as INT, and price_coefficient and the eleven
    // parametric columns as BIG_DECIMAL. A column added to the schema needs its type inserted at
    // the same position.
    return database.database.query(
        queryBuilder.toString(),
        DataType.LONG,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.INT,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.LONG,
        DataType.LONG,
        DataType.BOOLEAN,
        DataType.BOOLEAN,
        DataType.BIG_DECIMAL,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.BOOLEAN,
        DataType.STRING,
        DataType.STRING);
  }
}
