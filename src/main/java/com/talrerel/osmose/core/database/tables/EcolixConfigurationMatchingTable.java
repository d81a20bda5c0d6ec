package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.EcolixMatchingIndexes;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.util.Pair;
import io.b.f_2;

import java.util.List;

/**
 * Cache table linking a furniture and theme pair to an ecolix option.
 * EcolixOptionTable.buildSelectQuery reads it through a join on ecolix_option_id.
 */
public final class EcolixConfigurationMatchingTable extends BaseTable {

  public EcolixConfigurationMatchingTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    database.connection.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "furniture_id INTEGER,"
            + "theme_id INTEGER,"
            + "ecolix_option_id INTEGER "
            + ")");
    // Created right after the table, since the index depends on it.
    database.connection.execute(EcolixMatchingIndexes.furnitureThemeIndex);
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.connection, getTableName(), createOnlyIfNotExists);
  }

  @Override
  public final f_2<TableRows> prepareUpdates(
      f_2<MapParameters> modelObjects) {
    // Each server record goes to one shared, stateless mapper instance.
    return modelObjects.d(EcolixConfigurationMatchingMapper.getInstance());
  }

  @Override
  public final String getTableName() {
    // EcolixConfigurationMatchingMapper writes this same literal and must stay equal to it.
    return "ecolix_configuration_matching";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    return Lists.newArrayList();
  }
}
