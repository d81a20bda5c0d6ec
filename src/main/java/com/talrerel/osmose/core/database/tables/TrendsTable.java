package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.database.DatabaseManager;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder2;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache2.CacheDatabase.CacheType;
import com.talrerel.osmose.core.model.objects.server.Trend;
import com.talrerel.osmose.core.util.Pair;

import io.b.f_2;
import io.b.g_2;

import java.util.List;

/**
 * Stores trends as an id and a position only; the linked entries are fetched from PpoisTable when
 * trends are read back.
 */
public final class TrendsTable
    extends BaseTable {

    public TrendsTable(
        final CacheDatabase database, final DataLayerType manager
    ) {
        super(database, manager);
    }

    @Override
    public final void clearAll() {
        database.sqlite.execSQL(
            "CREATE TABLE " + getTableName() + " (" +
                "_id INTEGER PRIMARY KEY," +
                "position INTEGER" +
                " )"
        );
    }

    @Override
    protected final void recreateTable(final boolean clearIfExists) {
        TableUtils.dropTable(database.sqlite, getTableName(), clearIfExists);
    }

    @Override
    public final f_2<TableRows> prepareUpdates(
            final f_2<MapParameters> itemsObservable
    ) {
        // Each incoming item becomes its own one-row TableRows for "trends".
        return itemsObservable.d(TrendsRowMapper.getInstance());
    }

    @Override
    public final String getTableName() {
        return "trends";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.a();
    }

    // Streams every stored trend to the emitter until it is disposed.
    public static void emitTrends(final TrendsTable table, final g_2 emitter) {
        // The query runs outside the try, so a failure here reaches the caller instead of the
        // emitter, and there is no cursor to close.
        final CursorReader cursor = table.database.sqlite.query(
            QueryBuilder2.create(50).select("trends", false).from("trends").toString(),
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG
        );
        try {
            while (!emitter.b() && cursor.moveToNext()) {
                // Columns are read by index, so the select must keep _id first and position
                // second, as in the CREATE TABLE.
                final long id = cursor.getLong(0);
                final long position = cursor.getLong(1);
                // This is one PpoisTable lookup per trend row.
                final Trend trend = new Trend(id, position,
                    ((PpoisTable) DatabaseManager.instance.database.getCache(CacheType.PPOIS))
                        .selectForTrend(id));
                // Each trend is put in the trend cache before it is passed on.
                DataLayerFactory.trendCache().put(trend);
                emitter.a(trend);
            }
            // Completion is signalled only when the loop ended without emitter.b() returning true.
            if (!emitter.b()) {
                emitter.a();
            }
        } catch (Exception e) {
            emitter.a(e);
            return;
        } finally {
            // Runs on every path, including the early return from the catch.
            cursor.close();
        }
    }
}
