/*
 * Manages the dressing_configuration table. It creates the table with indexes on dressing_id and
 * zone_id, drops it on recreate, and maps each synced record to one row of ids and three flags.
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

import java.util.ArrayList;
import java.util.List;

public final class DressingConfigurationTable extends BaseTable {
    public DressingConfigurationTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    @Override
    public void clearAll() {
        // The column names must match the keys written in prepareUpdates. The two indexes speed up
        // lookups by dressing_id and by zone_id.
        database.database.execute("CREATE TABLE dressing_configuration (_id INTEGER PRIMARY KEY,dressing_id INTEGER,zone_id INTEGER,override BOOLEAN,filterable BOOLEAN,auto_apply_everywhere BOOLEAN )");
        database.database.execute("CREATE INDEX dressing_configuration_dressing_id_idx ON dressing_configuration(dressing_id ASC)");
        database.database.execute("CREATE INDEX dressing_configuration_zone_id_idx ON dressing_configuration(zone_id ASC)");
    }

    @Override
    protected void recreateTable(boolean clearCache) {
        // Passes the clearCache flag on to TableUtils.dropTable.
        TableUtils.dropTable(database.database, "dressing_configuration", clearCache);
    }

    @Override
    public io.reactivex.Flowable<TableRows> prepareUpdates(io.reactivex.Flowable<MapParameters> maps) {
        return maps.map(
                parameters -> {
                    // Capacity 6 is only a size hint, and each record adds a single row.
                    final List<TypedValues> values = new ArrayList<>(6);
                    final TypedValues vals = new TypedValues();

                    vals.putLong("_id", parameters.getNullableLong("id"));
                    vals.putLong("dressing_id", parameters.getNullableLong("dressing_id"));
                    vals.putLong("zone_id", parameters.getNullableLong("zone_id"));
                    // A flag missing from the record is stored as false. For example, a record
                    // without auto_apply_everywhere gets false.
                    vals.putBoolean("override", parameters.getBoolean("override", false));
                    vals.putBoolean("filterable", parameters.getBoolean("filterable", false));
                    vals.putBoolean("auto_apply_everywhere", parameters.getBoolean("auto_apply_everywhere", false));
                    values.add(vals);

                    // The table name here must match the one used in clearAll and getTableName.
                    return new TableRows("dressing_configuration", values);
                }
        );
    }

    @Override
    public String getTableName() {
        return "dressing_configuration";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        // Returns a new, empty list.
        return Lists.newArrayList();
    }
}
