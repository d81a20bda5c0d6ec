/*
 * Defines the zone_link table, which links documents to zones through _id, document_id and zone_id
 * columns. clearAll creates it with a composite index on document_id and zone_id and a
 * single-column index on zone_id. prepareUpdates maps each server record to one row by copying id,
 * document_id and zone_id. ZonesTable's selectZonesFor joins through this table to get from zones
 * to their documents.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class ZoneLinkTable
    extends BaseTable {

    public ZoneLinkTable(
        final CacheDatabase database, final DataLayerType manager) {
        super(database, manager);
    }

    @Override
    public final void clearAll() {
        database.database.execute(
            "CREATE TABLE " + getTableName() + " (" +
                "_id INTEGER PRIMARY KEY," +
                "document_id INTEGER," +
                "zone_id INTEGER" +
                " )"
        );
        // The concatenation gives the index name zone_link_document_idzone_id_idx. The table is
        // named by the literal zone_link here rather than through getTableName, so a rename must
        // change both.
        database.database.execute(
            "CREATE INDEX zone_link_"
                + "document_id" + "zone_id" + "_idx "
                + "ON " + "zone_link"
                + "(" + "document_id" + ", " + "zone_id"
                + " )"
        );
        // The index name comes out as zone_link_zone_id_idx, on zone_id ascending.
        database.database.execute(
            "CREATE INDEX zone_link_"
                + "zone_id" + "_idx "
                + "ON " + "zone_link"
                + "(" + "zone_id" + " ASC)"
        );
    }

    @Override
    protected final void recreateTable(final boolean clearIfExists) {
        TableUtils.dropTable(database.database, getTableName(), clearIfExists);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(
            final Flowable<MapParameters> zoneLinkObservable
    ) {
        return zoneLinkObservable.map(serverZoneLink -> {
            final List<TypedValues> rows = new ArrayList<>();
            final TypedValues values = new TypedValues();
            // Each value is copied with getNullableLong and no default, so a record missing a key
            // gets no fallback value here.
            values.putLong("_id", serverZoneLink.getNullableLong("id"));
            values.putLong(
                    "document_id",
                    serverZoneLink.getNullableLong("document_id")
            );
            values.putLong("zone_id", serverZoneLink.getNullableLong("zone_id"));

            rows.add(values);
            return new TableRows("zone_link", rows);
        });
    }

    @Override
    public final String getTableName() {
        return "zone_link";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }
}
