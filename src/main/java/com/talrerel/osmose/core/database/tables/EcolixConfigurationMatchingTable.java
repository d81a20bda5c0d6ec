/*
 * Holds rows linking a furniture and a theme to an Ecolix option; EcolixOptionTable joins against
 * this table when it looks up options by furniture id. clearAll creates the table and its index
 * from EcolixMatchingIndexes. prepareUpdates maps each record through the shared mapper, and
 * recreateTable passes the table name and flag to TableUtils.dropTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.EcolixMatchingIndexes;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class EcolixConfigurationMatchingTable extends BaseTable {

  public EcolixConfigurationMatchingTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    // Only _id is the key; the three id columns carry no NOT NULL constraint and accept null.
    database.database.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "furniture_id INTEGER,"
            + "theme_id INTEGER,"
            + "ecolix_option_id INTEGER "
            + ")");
    database.database.execute(EcolixMatchingIndexes.furnitureThemeIndex);
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.database, getTableName(), createOnlyIfNotExists);
  }

  @Override
  public final Flowable<TableRows> prepareUpdates(
      Flowable<MapParameters> modelObjects) {
    // Each incoming record becomes exactly one TableRows. The mapper keeps no state, so one
    // instance serves every stream.
    return modelObjects.map(EcolixConfigurationMatchingMapper.getInstance());
  }

  @Override
  public final String getTableName() {
    return "ecolix_configuration_matching";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    // No table and column pairs are reported; a new empty list is returned on each call.
    return Lists.newArrayList();
  }
}
