/*
 * Manages the dressing_shade_link table, which links a dressing and a zone to a shade. It creates
 * the table with a two-column index on zone_id and dressing_id and an index on shade_id. It drops
 * the table on recreate and maps each synced record to one row of four ids.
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

public final class DressingShadeLinkTable extends BaseTable {
    public DressingShadeLinkTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    @Override
    public void clearAll() {
        // The column names must match the keys written in prepareUpdates.
        database.database.execute("CREATE TABLE dressing_shade_link (_id INTEGER PRIMARY KEY,dressing_id INTEGER,zone_id INTEGER,shade_id INTEGER )");
        // Because zone_id comes first, this index serves lookups by zone_id alone and by zone_id
        // together with dressing_id.
        database.database.execute("CREATE INDEX dressing_shade_link_zone_iddressing_id_idx ON dressing_shade_link(zone_id, dressing_id)");
        database.database.execute("CREATE INDEX dressing_shade_link_shade_id_idx ON dressing_shade_link(shade_id ASC)");
    }

    @Override
    protected void recreateTable(boolean clearCache) {
        // Passes the clearCache flag on to TableUtils.dropTable.
        TableUtils.dropTable(database.database, "dressing_shade_link", clearCache);
    }

    @Override
    public io.reactivex.Flowable<TableRows> prepareUpdates(io.reactivex.Flowable<MapParameters> maps) {
        return maps.map(parameters -> {

                final List<TypedValues> values = new ArrayList<>();
                final TypedValues vals = new TypedValues();

                // Each id is copied as a nullable long, so an id missing from the record is stored
                // as null, with no default.
                vals.putLong("_id", parameters.getNullableLong("id"));
                vals.putLong("dressing_id", parameters.getNullableLong("dressing_id"));
                vals.putLong("zone_id", parameters.getNullableLong("zone_id"));
                vals.putLong("shade_id", parameters.getNullableLong("shade_id"));
                values.add(vals);

                // The table name here must match the one used in clearAll and getTableName.
                return new TableRows("dressing_shade_link", values);
            }
        );
    }

    @Override
    public String getTableName() {
        return "dressing_shade_link";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        // Returns a new, empty list.
        return Lists.newArrayList();
    }
}
