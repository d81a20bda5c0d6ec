package com.talrerel.osmose.core.cart;

import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.database.sync.InsertBatch;
import com.talrerel.osmose.core.sync.QueryBuilder2;
import com.talrerel.osmose.core.database.sync.RowValues;
import com.talrerel.osmose.core.sync.TableUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DAO layer for dealing with bookmarks
 */
public final class BookmarksDao extends BaseDao {

	BookmarksDao(DatabaseManager databaseManager, DataLayerFactory.DataLayerType dataLayerTypeForTableMapping) {
		super(databaseManager, dataLayerTypeForTableMapping);
	}

	@Override
	final void createTable() {
		// Without IF NOT EXISTS, both statements fail if the table or index already exists.
		database.connection.execSql("CREATE TABLE bookmarks (furniture_id INTEGER PRIMARY KEY )");
		database.connection.execSql("CREATE INDEX bookmarks_furniture_id_idx ON bookmarks(furniture_id ASC)");
	}

	@Override
	final void dropTable() {
		TableUtils.dropTable(database.connection, "bookmarks", true);
	}

	/**
	 * Inserts all given furniture ids in a single transaction, failing if any insert fails.
	 */
	public static void addBookmarks(BookmarksDao dao, List<Long> furnitureIds) {
		try {
			dao.database.connection.beginTransaction();
			List<InsertBatch> batches = new ArrayList<>();
			List<RowValues> rows = new ArrayList<>();
			// An empty list still adds one batch with no rows. No ids come back, so the
			// transaction commits with no change.
			for (long furnitureId : furnitureIds) {
				RowValues row = new RowValues();
				row.put("furniture_id", Long.valueOf(furnitureId));
				rows.add(row);
			}
			batches.add(new InsertBatch("bookmarks", rows));
			boolean allInserted = true;
			Iterator<Long> rowIds = dao.database.connection.insertAll(batches).iterator();
			while (rowIds.hasNext()) {
				// A negative row id counts as a failed insert, and the first one stops the check.
				if (rowIds.next().longValue() < 0L) {
					allInserted = false;
					break;
				}
			}
			// Throwing here skips setTransactionSuccessful, while the finally block still ends the
			// transaction.
			if (!allInserted) {
				throw new RuntimeException("Cannot add to bookmarks : " + furnitureIds);
			}
			dao.database.connection.setTransactionSuccessful();
		} finally {
			dao.database.connection.endTransaction();
		}
	}

	/**
	 * Deletes all given furniture ids in a single transaction, failing if any delete fails.
	 */
	public static void removeBookmarks(BookmarksDao dao, List<Long> furnitureIds) {
		try {
			dao.database.connection.beginTransaction();
			boolean allRemoved = true;
			// Deleting an id that is not bookmarked removes zero rows and does not count as a
			// failure. Only a negative result does.
			for (long furnitureId : furnitureIds) {
				if (dao.database.connection.delete("bookmarks",
						QueryBuilder2.equalityCondition("bookmarks", "furniture_id", Long.valueOf(furnitureId))) < 0) {
					allRemoved = false;
					break;
				}
			}
			if (!allRemoved) {
				throw new RuntimeException("Cannot remove from bookmarks : " + furnitureIds);
			}
			dao.database.connection.setTransactionSuccessful();
		} finally {
			dao.database.connection.endTransaction();
		}
	}

	public final boolean isBookmarked(long furnitureId) {
		CursorReader cursor = database.connection.query(QueryBuilder2.create(20).select("bookmarks", false, new String[]{"furniture_id"})
				.from(new String[]{"bookmarks"})
				.whereEquals("bookmarks", "furniture_id", Long.valueOf(furnitureId))
				.toString());
		try {
			// True when at least one row matches. The cursor is closed on every path.
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}


}
