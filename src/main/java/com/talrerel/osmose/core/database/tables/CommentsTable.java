/*
 * Owns the comments table: it creates and drops the table, turns server maps into rows through
 * CommentToRowFunction, and reads one furniture's comments back. toComment is the one
 * map-to-Comment parser, shared by CommentToRowFunction and RowToCommentFunction. queryComments
 * pushes rows into an RxJava FlowableEmitter supplied by the caller.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.List;

public final class CommentsTable extends BaseTable {
    public CommentsTable(final CacheDatabase database, final DataLayerFactory.DataLayerType cacheType) {
        super(database, cacheType);
    }

    @Override
    public void clearAll() {
        // Creates the five-column table whose order matches the INT, INT, STRING, INT, STRING
        // reader types in queryComments.
        this.database.database.execute(
                "CREATE TABLE comments (_id INTEGER PRIMARY KEY,furniture_id INTEGER,author VARCHAR,rating INTEGER,text TEXT )");
        // Runs after the CREATE TABLE so that comments can be looked up by furniture_id through an
        // index.
        this.database.database.execute("CREATE INDEX comments_furniture_id_idx ON comments(furniture_id ASC)");
    }

    @Override
    protected void recreateTable(final boolean withTransaction) {
        TableUtils.dropTable(this.database.database, "comments", withTransaction);
    }

    @Override
    public Flowable<TableRows> prepareUpdates(final Flowable<MapParameters> observable) {
        return observable.map(CommentToRowFunction.get());
    }

    @Override
    public String getTableName() {
        return "comments";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    /**
     * Reads id, furniture_id, author, rating and text with the nullable getters, so missing keys
     * reach the Comment constructor as nulls.
     */
    static Comment toComment(final MapParameters map) {
        return new Comment(
                map.getNullableLong("id"),
                map.getNullableLong("furniture_id"),
                map.getNullableString("author"),
                map.getNullableLong("rating"),
                map.getNullableString("text"));
    }

    // Emits the comments of the given furniture until the emitter is disposed, then completes
    public static void queryComments(final CommentsTable table, final Long furnitureId, final FlowableEmitter emitter) {
        // Selects every comments column for the one furniture_id.
        final QueryBuilder query = QueryBuilder.create(400).select("comments", true, new String[0])
                .from(new String[]{ "comments" }).where("comments", "furniture_id", furnitureId);
        final CursorReader cursor = table.database.database.query(query.toString(), CursorReader.DataType.INT,
                CursorReader.DataType.INT, CursorReader.DataType.STRING,
                CursorReader.DataType.INT, CursorReader.DataType.STRING);
        try {
            // Cancellation is checked before each refresh, so a cancelled subscriber stops the
            // read at the next row.
            while (!emitter.isCancelled() && cursor.refresh()) {
                emitter.onNext(new Comment(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4)));
            }
            // Completion is sent only to a subscriber that is still active.
            if (!emitter.isCancelled()) {
                emitter.onComplete();
            }
        } catch (Exception exception) {
            emitter.onError(exception);
        } finally {
            // cursor.load() runs whether the loop ended, was cancelled or threw.
            cursor.load();
        }
    }
}
