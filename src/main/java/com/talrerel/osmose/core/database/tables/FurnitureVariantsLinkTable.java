/*
 * Links furniture items to their variants, with a flag for the default one. prepareUpdates stores
 * each synced record as one row through FurnitureVariantsLinkMapper. For a batch of furniture ids,
 * buildSelectQuery returns each linked furniture_variants row together with its furniture id and
 * default flag. clearAll creates the table and its index, and recreateTable passes the table name
 * and flag to TableUtils.dropTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.FurnitureVariantIndexes;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.TagSearches;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class FurnitureVariantsLinkTable extends BaseTable
    implements TagSearches {

  public FurnitureVariantsLinkTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    // is_default is declared BOOLEAN, written with putBoolean by the mapper and read back with the
    // BOOLEAN cursor type.
    database.database.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "furniture_id INTEGER,"
            + "variant_id INTEGER,"
            + "is_default BOOLEAN "
            + ")");
    database.database.execute(FurnitureVariantIndexes.variantFurnitureIndex);
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.database, getTableName(), createOnlyIfNotExists);
  }

  @Override
  public final Flowable<TableRows> prepareUpdates(
      Flowable<MapParameters> modelObjects) {
    return modelObjects.map(FurnitureVariantsLinkMapper.getInstance());
  }

  @Override
  public final String getTableName() {
    return "furniture_variants_link";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    return Lists.newArrayList();
  }

  @Override
  public final PropertyCache buildSelectQuery(Collection<Long> furnitureIds) {
    // Takes furniture_id and is_default from the link table, followed by the variant table's
    // columns. It joins link.variant_id to furniture_variants._id and limits link rows to
    // furnitureIds. A variant shared by two requested furniture ids comes back once per furniture.
    final QueryBuilder query =
        QueryBuilder.create(80)
            .select(getTableName(), false, "furniture_id", "is_default")
            .select("furniture_variants", false)
            .from("furniture_variants")
            .join(
                new QueryBuilder.Join(
                        getTableName(),
                        "variant_id",
                        "furniture_variants",
                        "_id")
                    .whereIn(getTableName(), "furniture_id", furnitureIds));

    // The types follow the result columns: furniture_id LONG and is_default BOOLEAN, then
    // furniture_variants in its CREATE order, _id LONG, reference STRING, name STRING, position
    // LONG. Reordering the variant table's columns would shift these.
    return database.database.query(
        query.toString(),
        // Order matter
        CursorReader.DataType.LONG,
        CursorReader.DataType.BOOLEAN,
        CursorReader.DataType.LONG,
        CursorReader.DataType.STRING,
        CursorReader.DataType.STRING,
        CursorReader.DataType.LONG);
  }
}
