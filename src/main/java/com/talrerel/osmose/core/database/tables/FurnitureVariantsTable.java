/*
 * Holds variant records with a reference, a name and a position, which FurnitureVariantsLinkTable
 * joins by _id. clearAll creates the table with no index, and prepareUpdates maps each synced
 * record to one row through FurnitureVariantsMapper. recreateTable passes the table name and flag
 * to TableUtils.dropTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class FurnitureVariantsTable extends BaseTable {

  public FurnitureVariantsTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    // This declaration fixes the read order _id, reference, name, position that
    // FurnitureVariantsLinkTable's cursor types assume. The mapper writes name before reference,
    // but only this order matters when the table is read back.
    database.database.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "reference TEXT,"
            + "name TEXT,"
            + "position INTEGER "
            + ")");
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.database, getTableName(), createOnlyIfNotExists);
  }

  @Override
  public final Flowable<TableRows> prepareUpdates(
      Flowable<MapParameters> modelObjects) {
    return modelObjects.map(FurnitureVariantsMapper.getInstance());
  }

  @Override
  public final String getTableName() {
    return "furniture_variants";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    return Lists.newArrayList();
  }
}
