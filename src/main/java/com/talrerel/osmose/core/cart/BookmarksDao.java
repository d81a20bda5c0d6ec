/*
 * Manages a bookmarks table whose single column, furniture_id, is also its primary key, so each
 * furniture id can be bookmarked at most once. The static addBookmarks and removeBookmarks take
 * the DAO as a parameter and run all their row changes inside one transaction on the shared
 * database object. They mark the transaction successful only when every per-row result is
 * non-negative. isBookmarked runs a query filtered on one id and reports whether any row came
 * back.
 */
package com.talrerel.osmose.core.cart;

import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TypedValues;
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
		// Because furniture_id is the primary key, an insert that repeats an existing id is
		// rejected by the database rather than stored twice.
		database.database.execute("CREATE TABLE bookmarks (furniture_id INTEGER PRIMARY KEY )");
		database.database.execute("CREATE INDEX bookmarks_furniture_id_idx ON bookmarks(furniture_id ASC)");
	}

	@Override
	final void dropTable() {
		TableUtils.dropTable(database.database, "bookmarks", true);
	}

	/**
	 * Inserts all given furniture ids in a single transaction, failing if any insert fails.
	 */
	public static void addBookmarks(BookmarksDao dao, List<Long> furnitureIds) {
		try {
			// The transaction is opened inside the try block, so endTransaction in finally runs
			// whatever happens afterwards, including when an exception is thrown.
			dao.database.database.beginTransaction();
			List<TableRows> batches = new ArrayList<>();
			List<TypedValues> rows = new ArrayList<>();
			for (long furnitureId : furnitureIds) {
				TypedValues row = new TypedValues();
				row.putLong("furniture_id", Long.valueOf(furnitureId));
				rows.add(row);
			}
			// Every row goes into one TableRows batch for the bookmarks table. An empty id list
			// still adds a batch, but it holds no rows.
			batches.add(new TableRows("bookmarks", rows));
			boolean allInserted = true;
			Iterator<Long> rowIds = dao.database.database.insertAll(batches).iterator();
			while (rowIds.hasNext()) {
				// A negative row id marks a failed insert, and the scan stops at the first one.
				// For ids [5, 7], returned row ids [5, -1] stop the scan at the second id.
				if (rowIds.next().longValue() < 0L) {
					allInserted = false;
					break;
				}
			}
			if (!allInserted) {
				// Throwing here skips setTransactionSuccessful, so endTransaction closes the
				// transaction without marking it successful.
				throw new RuntimeException("Cannot add to bookmarks : " + furnitureIds);
			}
			dao.database.database.setTransactionSuccessful();
		} finally {
			dao.database.database.endTransaction();
		}
	}

	/**
	 * Deletes all given furniture ids in a single transaction, failing if any delete fails.
	 */
	public static void removeBookmarks(BookmarksDao dao, List<Long> furnitureIds) {
		try {
			dao.database.database.beginTransaction();
			boolean allRemoved = true;
			for (long furnitureId : furnitureIds) {
				// Only a negative count is treated as failure. A count of zero, as for an id that
				// is not bookmarked, lets the loop continue.
				if (dao.database.database.delete("bookmarks",
						QueryBuilder.whereEqualsClause("bookmarks", "furniture_id", Long.valueOf(furnitureId))) < 0) {
					allRemoved = false;
					break;
				}
			}
			if (!allRemoved) {
				throw new RuntimeException("Cannot remove from bookmarks : " + furnitureIds);
			}
			dao.database.database.setTransactionSuccessful();
		} finally {
			dao.database.database.endTransaction();
		}
	}

	public final boolean isBookmarked(long furnitureId) {
		CursorReader cursor = database.database.query(QueryBuilder.create(20).select("bookmarks", false, new String[]{"furniture_id"})
				.from(new String[]{"bookmarks"})
				.where("bookmarks", "furniture_id", Long.valueOf(furnitureId))
				.toString());
		try {
			// True when the filtered query produces at least one row, which means the id is
			// bookmarked. load() in finally runs before the value is returned.
			return cursor.refresh();
		} finally {
			cursor.load();
		}
	}


}
