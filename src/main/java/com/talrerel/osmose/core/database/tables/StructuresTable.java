/*
 * Keeps the local structures table. It creates the table with indexes on catalog_id and is_room,
 * drops it on recreation, and hands incoming records to StructuresRowMapper. selectStructure reads
 * the row with a given id. The cursor types follow, in order, the 13 columns declared in clearAll,
 * so a change to the schema must be mirrored both there and in the mapper.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.LongSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class StructuresTable extends BaseTable implements LongSearches {
    public StructuresTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dbType) {
        super(cacheDatabase, dbType);
    }

    @Override
    public final void clearAll() {
        // support and transformation hold the packed integers built by Structure in
        // StructuresRowMapper.
        database.database.execute("CREATE TABLE structures (_id INTEGER PRIMARY KEY,name VARCHAR,price REAL,catalog_id INTEGER,reference VARCHAR,surface REAL,opacity_style VARCHAR,rotation_style VARCHAR,is_room BOOLEAN,support INTEGER,transformation INTEGER,is_shelf BOOLEAN,needs_shelf BOOLEAN )");
        database.database.execute("CREATE INDEX structures_catalog_id_idx ON structures(catalog_id ASC)");
        // Second index on is_room, created alongside the table.
        database.database.execute("CREATE INDEX structures_is_room_idx ON structures(is_room ASC)");
    }

    @Override
    protected final void recreateTable(boolean recreating) {
        TableUtils.dropTable(database.database, getTableName(), recreating);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(Flowable<MapParameters> dataUpdates) {
        return dataUpdates.map(StructuresRowMapper.getInstance());
    }

    @Override
    public final String getTableName() {
        return "structures";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public final PropertyCache selectStructure(long id) {
        // Filters on the primary key, so the result holds at most one row; an unknown id gives no
        // row.
        final QueryBuilder queryBuilder = QueryBuilder.create(100)
                .select("structures", true, new String[0])
                .from(new String[]{"structures"})
                .where("structures", "_id", Long.valueOf(id));
        // Types match the 13 schema columns in order: INT for catalog_id and both flag columns,
        // BOOLEAN for is_room, is_shelf and needs_shelf.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.STRING,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.INT,
                CursorReader.DataType.STRING,
                CursorReader.DataType.BIG_DECIMAL,
                CursorReader.DataType.STRING,
                CursorReader.DataType.STRING,
                CursorReader.DataType.BOOLEAN,
                CursorReader.DataType.INT,
                CursorReader.DataType.INT,
                CursorReader.DataType.BOOLEAN,
                CursorReader.DataType.BOOLEAN
        );
    }
}
