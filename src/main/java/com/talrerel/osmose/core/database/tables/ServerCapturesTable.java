/*
 * Keeps the local server_captures table. It creates the table with a catalog_id index, drops it on
 * recreation, and delegates incoming records to ServerCapturesRowMapper. selectCaptures builds one
 * query over the captures, optionally joined to category_capture_links to restrict them to a set
 * of categories. It always appends a category column after the 14 capture columns, so callers read
 * the same 15 columns whether or not a category filter was given.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.SetSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;
import java.util.Set;

public final class ServerCapturesTable extends BaseTable implements SetSearches {
    public ServerCapturesTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dbType) {
        super(cacheDatabase, dbType);
    }

    @Override
    public final void clearAll() {
        database.database.execute("CREATE TABLE server_captures (_id INTEGER PRIMARY KEY,name TEXT,description TEXT,catalog_id INTEGER,focal_length REAL,sensor_height REAL,position_x REAL,position_y REAL,position_z REAL,rotation_w REAL,rotation_x REAL,rotation_y REAL,rotation_z REAL,position REAL )");
        // Index on catalog_id, created alongside the table.
        database.database.execute("CREATE INDEX server_captures_catalog_id_idx ON server_captures(catalog_id ASC)");
    }

    @Override
    protected final void recreateTable(boolean recreating) {
        TableUtils.dropTable(database.database, getTableName(), recreating);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(Flowable<MapParameters> dataUpdates) {
        // Record conversion is handed to the mapper's shared, stateless instance.
        return dataUpdates.map(ServerCapturesRowMapper.getInstance());
    }

    @Override
    public final String getTableName() {
        return "server_captures";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public final PropertyCache selectCaptures(final Optional<Long> captureId, final Optional<Set<Long>> categoryIds,
                                              final SortingOrder sortingOrder) {
        // The capture columns are selected first, so the category value added next is always the
        // last column read.
        final QueryBuilder queryBuilder = QueryBuilder.create(140)
                .select("server_captures", false, new String[0]);
        if (categoryIds.isPresent()) {
            // With a filter present, each row carries the linking category_id from the join table.
            queryBuilder.select("category_capture_links", false, new String[]{"category_id"});
        } else {
            // -1 fills the category column when no category filter is given
            queryBuilder.selectLong(-1L, false);
        }
        queryBuilder.from(new String[]{"server_captures"});
        // The id-set condition sits on the join, so only captures linked to at least one listed
        // category are returned.
        if (categoryIds.isPresent()) {
            queryBuilder.join(new QueryBuilder.Join("category_capture_links", "capture_id",
                    "server_captures", "_id")
                    .whereIn("category_capture_links", "category_id", categoryIds.get()));
        }
        // A captureId narrows the result to that capture. Combined with categories, it must also
        // be linked to one of them.
        if (captureId.isPresent()) {
            queryBuilder.where("server_captures", "_id", captureId.get());
        }
        // Only POSITION and NAME_DSC have their own order; every other SortingOrder value sorts by
        // name ascending.
        switch (sortingOrder) {
            case POSITION:
                queryBuilder.orderBy("server_captures", "position", QueryBuilder.Direction.ASC);
                break;
            case NAME_DSC:
                queryBuilder.orderBy("server_captures", "name", QueryBuilder.Direction.DESC);
                break;
            default:
                queryBuilder.orderBy("server_captures", "name", QueryBuilder.Direction.ASC);
                break;
        }
        // Fifteen types: LONG, STRING, STRING and LONG for _id, name, description and catalog_id;
        // BIG_DECIMAL for the nine camera values; LONG for position; then LONG for the category id
        // or the -1 filler.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.STRING,
                CursorReader.DataType.STRING,
                CursorReader.DataType.LONG,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.LONG,
                CursorReader.DataType.LONG
        );
    }
}
