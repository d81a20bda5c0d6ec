/*
 * Keeps the trends cache table and reads it back as Trend objects. prepareUpdates turns server
 * records into rows through TrendsRowMapper. emitTrends walks the stored rows with a cursor and
 * builds each Trend from its id, its position and the PhotoPointsOfInformationTable rows selected
 * by that id, then pushes it to a FlowableEmitter. emitTrends relies on the PPOIS cache of the
 * same CacheDatabase being a PhotoPointsOfInformationTable, because it is fetched and cast for
 * every row.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache2.CacheDatabase.CacheType;
import com.talrerel.osmose.core.model.objects.server.Trend;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.List;

public final class TrendsTable
    extends BaseTable {

    public TrendsTable(
        final CacheDatabase database, final DataLayerType manager
    ) {
        super(database, manager);
    }

    @Override
    public final void clearAll() {
        // The column order here, _id then position, is the order emitTrends reads back with
        // getLong(0) and getLong(1).
        database.database.execute(
            "CREATE TABLE " + getTableName() + " (" +
                "_id INTEGER PRIMARY KEY," +
                "position INTEGER" +
                " )"
        );
    }

    @Override
    protected final void recreateTable(final boolean clearIfExists) {
        TableUtils.dropTable(database.database, getTableName(), clearIfExists);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(
            final Flowable<MapParameters> itemsObservable
    ) {
        return itemsObservable.map(TrendsRowMapper.getInstance());
    }

    @Override
    public final String getTableName() {
        return "trends";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    // Streams every stored trend to the emitter until it is disposed.
    public static void emitTrends(final TrendsTable table, final FlowableEmitter emitter) {
        final CursorReader cursor = table.database.database.query(
            QueryBuilder.create(50).select("trends", false).from("trends").toString(),
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG
        );
        try {
            // Cancellation is checked before each row, so a cancelled subscriber stops the walk
            // between rows and receives neither onComplete nor onError.
            while (!emitter.isCancelled() && cursor.refresh()) {
                final long id = cursor.getLong(0);
                final long position = cursor.getLong(1);
                // This is one PhotoPointsOfInformationTable lookup per trend row.
                final Trend trend = new Trend(id, position,
                    ((PhotoPointsOfInformationTable) table.database.getCache(CacheType.PPOIS))
                        .selectByTrendId(id));
                // Each trend gets its documents attached before it is passed on.
                DataLayerFactory.documents().attachDocuments(trend);
                emitter.onNext(trend);
            }
            // Completion is signalled only when the loop ended without emitter.isCancelled() returning true.
            if (!emitter.isCancelled()) {
                emitter.onComplete();
            }
        } catch (Exception e) {
            emitter.onError(e);
            return;
        } finally {
            // Runs on every exit path, including cancellation and the early return after onError.
            cursor.load();
        }
    }
}
