/*
 * Manages the assembly_location_link table, which pairs a location id with a document id. clearAll
 * issues the CREATE TABLE and CREATE INDEX statements, and recreateTable drops the table through
 * TableUtils. prepareUpdates turns each synced record into a one-row batch using
 * AssemblyLocationLinkRowMapper. AssemblyLocationsTable joins through this table to get from
 * locations to documents.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class AssemblyLocationLinkTable extends BaseTable {

    public AssemblyLocationLinkTable(
                                     final CacheDatabase cacheDatabase,
                                     final DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    @Override
    public void clearAll() {
        // A plain SQLite CREATE TABLE fails when the table already exists, so this call needs the
        // table to be absent, as it is after recreateTable has dropped it.
        database.database.execute("CREATE TABLE assembly_location_link (_id INTEGER PRIMARY KEY,document_id INTEGER,location_id INTEGER )");
        // A composite index on (document_id, location_id) can serve lookups on document_id alone
        // or on both columns; the next index covers lookups on location_id alone.
        database.database.execute("CREATE INDEX assembly_location_link_document_idlocation_id_idx ON assembly_location_link(document_id, location_id )");
        database.database.execute("CREATE INDEX assembly_location_link_location_id_idx ON assembly_location_link(location_id ASC)");
    }

    @Override
    protected void recreateTable(boolean forceRecreate) {
        // The forceRecreate flag is passed on to TableUtils.dropTable unchanged.
        TableUtils.dropTable(database.database, "assembly_location_link", forceRecreate);
    }

    @Override
    public Flowable<TableRows> prepareUpdates(
                                 final Flowable<MapParameters> parameters) {
        return parameters.map(AssemblyLocationLinkRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "assembly_location_link";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        // Declares no extra columns and returns a new empty list on each call.
        return Lists.newArrayList();
    }
}
