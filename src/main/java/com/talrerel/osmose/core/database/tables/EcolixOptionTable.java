/*
 * Stores Ecolix options with their names, catalog link, prices and ecopart data. prepareUpdates
 * converts synced records through EcolixOptionMapper. For a batch of furniture ids,
 * buildSelectQuery finds the options linked through ecolix_configuration_matching and reads back
 * five columns per match. clearAll creates the table and its index, and recreateTable passes the
 * table name and flag to TableUtils.dropTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.EcolixOptionIndexes;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.CaptureSearches;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class EcolixOptionTable extends BaseTable
    implements CaptureSearches {

  public EcolixOptionTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    // The columns mirror the keys EcolixOptionMapper writes, so adding a field means changing both
    // places.
    database.database.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "name TEXT,"
            + "full_name TEXT,"
            + "description TEXT,"
            + "catalog_id INTEGER,"
            + "color_reference TEXT,"
            + "current_article_id TEXT,"
            + "current_id INTEGER,"
            + "parent_id INTEGER,"
            + "price REAL,"
            + "promo_price REAL,"
            + "ecopart_code TEXT,"
            + "ecopart_rate_code TEXT,"
            + "ecopart_amount REAL,"
            + "node_type TEXT "
            + ")");
    // The index SQL from EcolixOptionIndexes can only run once the table exists.
    database.database.execute(EcolixOptionIndexes.currentArticleIndex);
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.database, getTableName(), createOnlyIfNotExists);
  }

  @Override
  public final Flowable<TableRows> prepareUpdates(
      Flowable<MapParameters> modelObjects) {
    return modelObjects.map(EcolixOptionMapper.getInstance());
  }

  @Override
  public final String getTableName() {
    return "ecolix_option";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    return Lists.newArrayList();
  }

  @Override
  public final PropertyCache buildSelectQuery(Collection<Long> furnitureIds) {
    // Selects furniture_id and theme_id from the matching table, then current_article_id, price
    // and ecopart_amount from this table. It joins matching.ecolix_option_id to ecolix_option._id
    // and keeps only matches whose furniture_id is in furnitureIds. An option matched to two
    // requested furniture ids therefore comes back as two rows.
    final QueryBuilder query =
        QueryBuilder.create(200)
            .select(
                "ecolix_configuration_matching",
                true,
                "furniture_id",
                "theme_id")
            .select(
                getTableName(),
                true,
                "current_article_id",
                "price",
                "ecopart_amount")
            .from(getTableName())
            .join(
                new QueryBuilder.Join(
                        "ecolix_configuration_matching",
                        "ecolix_option_id",
                        getTableName(),
                        "_id")
                    .whereIn(
                        "ecolix_configuration_matching",
                        "furniture_id",
                        furnitureIds));

    // The five types line up with the five selected columns in order: furniture_id and theme_id
    // LONG, current_article_id STRING, price and ecopart_amount BIG_DECIMAL. Changing the select
    // order requires changing these as well.
    return database.database.query(
        query.toString(),
        // Order matter
        CursorReader.DataType.LONG,
        CursorReader.DataType.LONG,
        CursorReader.DataType.STRING,
        CursorReader.DataType.BIG_DECIMAL,
        CursorReader.DataType.BIG_DECIMAL);
  }
}
