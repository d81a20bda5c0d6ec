/*
 * Defines the assembly_link cache table. clearAll issues its CREATE TABLE statement and two CREATE
 * INDEX statements. prepareUpdates maps each server record through AssemblyLinkRowMapper into rows
 * for the table, and the drop goes through TableUtils using the name from getTableName. The table
 * name also appears as literal text in this SQL and in the mapper, so a rename has to change all
 * of them together.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class AssemblyLinkTable
    extends BaseTable {

    public AssemblyLinkTable(
        final CacheDatabase database, final DataLayerType manager
    ) {
        super(database, manager);
    }

    @Override
    public final void clearAll() {
        database.database.execute(
            "CREATE TABLE assembly_link (" +
                "_id INTEGER PRIMARY KEY," +
                "assembly_id INTEGER," +
                "location_id INTEGER," +
                "accessory_id INTEGER," +
                "accessoryFrom INTEGER," +
                "accessoryTo INTEGER" +
                " )"
        );
        // The concatenation yields the index name assembly_link_location_idassembly_id_idx,
        // covering location_id first and assembly_id second.
        database.database.execute(
            "CREATE INDEX assembly_link_"
                + "location_id"
                + "assembly_id"
                + "_idx ON assembly_link"
                + "(" + "location_id" + ", " + "assembly_id" + ")"
        );
        // The second index comes out as assembly_link_accessory_id_idx, on accessory_id in
        // ascending order.
        database.database.execute(
            "CREATE INDEX assembly_link_"
                + "accessory_id"
                + "_idx ON assembly_link"
                + "(" + "accessory_id" + " ASC)"
        );
    }

    @Override
    protected final void recreateTable(final boolean clearIfExists) {
        TableUtils.dropTable(database.database, getTableName(), clearIfExists);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(
            final Flowable<MapParameters> linkObservable
    ) {
        // Each incoming record becomes its own TableRows holding exactly one row; upstream order
        // and errors pass through map unchanged.
        return linkObservable.map(AssemblyLinkRowMapper.getInstance());
    }

    @Override
    public final String getTableName() {
        return "assembly_link";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        // Returns a new empty list on each call.
        return Lists.newArrayList();
    }
}
