/*
 * Adapts Android's SQLiteOpenHelper to the core Database interface, so a SchemaCallback can
 * create, upgrade and query a SQLite file through plain SQL and typed row maps. The constructor
 * binds the schema to this helper and opens the writable database at once, which runs the
 * open-helper callbacks; during those callbacks every call goes to the database handed in, and
 * afterwards to the stored writable handle. Rows go in as TypedValues turned into ContentValues,
 * and query results come back through CursorQuery, which reads typed columns and keeps SQL NULL as
 * null.
 */
package com.talrerel.osmose.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.SchemaCallback;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper implements Database {
    /**
     * The schema creates and upgrades the tables and issues its SQL back through this helper.
     */
    protected final SchemaCallback schema;
    private final boolean foreignKeysEnabled;

    private final SQLiteDatabase writableDatabase;
    /**
     * Set only while onCreate, onOpen or onUpgrade runs, and null otherwise.
     */
    private SQLiteDatabase activeDatabase;

    DatabaseHelper(
            final Context context,
            final SchemaCallback schema,
            final String databaseName,
            final int version,
            final boolean foreignKeysEnabled
    ) {
        super(context, databaseName, null, version);
        this.schema = schema;
        this.foreignKeysEnabled = foreignKeysEnabled;
        // setDatabase must come before getWritableDatabase: opening can run onCreate or onUpgrade,
        // whose schema calls come back through execute and insert, and writableDatabase stays null
        // until getWritableDatabase returns.
        schema.setDatabase(this);
        this.writableDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        activeDatabase = db;
        schema.create();
        activeDatabase = null;
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        activeDatabase = db;
        super.onOpen(db);
        if (!db.isReadOnly()) {
            if (foreignKeysEnabled) {
                // SQLite starts every connection with foreign-key enforcement and recursive
                // triggers off, so they are switched on at each open, only on a writable
                // connection and only when foreignKeysEnabled is set.
                db.execSQL("PRAGMA foreign_keys=ON");
                db.execSQL("PRAGMA recursive_triggers=ON");
            }
        }
        activeDatabase = null;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        activeDatabase = db;
        // A true result from upgrade asks for a full rebuild, so onCreate runs on the same db;
        // activeDatabase is cleared afterwards in either case.
        if (schema.upgrade(oldVersion, newVersion)) {
            onCreate(db);
        }
        activeDatabase = null;
    }

    @Override
    public final void execute(final String sql) {
        getDatabase().execSQL(sql);
    }

    @Override
    public final CursorReader query(
            final String sql,
            final CursorReader.DataType... mapping
    ) {
        // The SQL runs as soon as the CursorQuery is built; the returned reader then walks its
        // cursor.
        return new CursorQuery(getDatabase(), sql, mapping);
    }

    @Override
    public final List<Long> insertAll(final List<TableRows> tableRowsList) {
        // Ids come back in input order, table by table and row by row; insertOrThrow throws on a
        // failed row, so rows written before it stay unless the caller opened a transaction.
        final List<Long> insertedRows = new ArrayList<>(2);
        for (final TableRows tableRows : tableRowsList) {
            for (final TypedValues typedValues : tableRows.rows) {
                final ContentValues contentValues = new ContentValues();
                putValues(typedValues, contentValues);
                insertedRows.add(
                        getDatabase()
                                .insertOrThrow(tableRows.name, null, contentValues)
                );
            }
        }
        return insertedRows;
    }

    @Override
    public final long insert(final String table, final TypedValues typedValues) {
        final ContentValues contentValues = new ContentValues();
        putValues(typedValues, contentValues);
        return getDatabase().insertOrThrow(table, null, contentValues);
    }

    @Override
    public final int update(final List<TableRows> tableRowsList, final String whereClause) {
        // The same whereClause is applied for every row of every table and the affected counts are
        // summed: two rows that each match three records give 6. A null whereClause updates all
        // rows.
        int updates = 0;
        for (final TableRows tableRows : tableRowsList) {
            for (final TypedValues typedValues : tableRows.rows) {
                final ContentValues contentValues = new ContentValues();
                putValues(typedValues, contentValues);
                updates += getDatabase().update(
                        tableRows.name,
                        contentValues,
                        whereClause,
                        null
                );
            }
        }
        return updates;
    }

    @Override
    public final int delete(final String table, final String whereClause) {
        // A null whereClause removes all rows but Android then returns 0; passing "1" removes all
        // rows and returns their count.
        return getDatabase().delete(table, whereClause, null);
    }

    @Override
    public final void beginTransaction() {
        // Changes made after beginTransaction are kept by endTransaction only if
        // setTransactionSuccessful was called first; otherwise they are rolled back.
        getDatabase().beginTransaction();
    }

    @Override
    public final void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    @Override
    public final void endTransaction() {
        getDatabase().endTransaction();
    }

    // During lifecycle callbacks the database handed to the callback must be used.
    private SQLiteDatabase getDatabase() {
        return activeDatabase != null ? activeDatabase : writableDatabase;
    }

    /**
     * Copies each typed map into ContentValues; if a key appears in several maps the later loop
     * wins, and strings are written last. Booleans are stored as 1 or 0, which readBoolean reads
     * back.
     */
    private static void putValues(
            final TypedValues typedValues,
            final ContentValues contentValues
    ) {
        for (final Map.Entry<String, Boolean> entry : typedValues.booleans.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }

        for (final Map.Entry<String, Double> entry : typedValues.doubles.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }

        for (final Map.Entry<String, Integer> entry : typedValues.integers.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }

        for (final Map.Entry<String, Float> entry : typedValues.floats.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }

        for (final Map.Entry<String, Long> entry : typedValues.longs.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }

        for (final Map.Entry<String, String> entry : typedValues.strings.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads the rows of a raw SQL query for CursorReader; the query runs and the cursor opens in
     * the constructor.
     */
    private static final class CursorQuery extends CursorReader {
        private final Cursor cursor;

        CursorQuery(
                final SQLiteDatabase database,
                final String sql,
                final DataType... dataTypes
        ) {
            super(dataTypes);
            this.cursor = database.rawQuery(sql, null);
        }

        @Override
        public final void load() {
            // Closing the cursor here means load is the call that releases it once reading is
            // done.
            this.cursor.close();
        }

        @Override
        protected final boolean isComplete() {
            // Advances one row and returns true while a row was reached; the first call moves onto
            // the first row.
            return this.cursor.moveToNext();
        }

        @Override
        protected final BigDecimal readDecimal(final int columnIndex) {
            // SQL NULL gives null. A stored 0.1 reads as 0.1, the number the catalogue gave.
            return this.cursor.isNull(columnIndex)
                    ? null
                    : BigDecimal.valueOf(this.cursor.getDouble(columnIndex));
        }

        @Override
        protected final Long readLong(final int columnIndex) {
            // isNull is checked first so SQL NULL stays null instead of whatever number the cursor
            // would return.
            return this.cursor.isNull(columnIndex)
                    ? null
                    : this.cursor.getLong(columnIndex);
        }

        @Override
        protected final Boolean readBoolean(final int columnIndex) {
            // Any positive stored integer reads as true: 1 or 2 give true, while 0 or -1 give
            // false.
            return this.cursor.isNull(columnIndex)
                    ? null
                    : this.cursor.getInt(columnIndex) > 0;
        }

        @Override
        protected final String readString(final int columnIndex) {
            return this.cursor.isNull(columnIndex)
                    ? null
                    : this.cursor.getString(columnIndex);
        }
    }
}
