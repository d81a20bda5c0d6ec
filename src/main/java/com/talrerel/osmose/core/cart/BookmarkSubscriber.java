package com.talrerel.osmose.core.cart;

import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder2;

import io.b.g_2;
import io.b.h_2;

/**
 * Rx class for providing a synchronous stream of bookmark ids
 *
 */
public final class BookmarkSubscriber implements h_2<Long> {

	final BookmarksDao bookmarksDao;

	public BookmarkSubscriber(BookmarksDao bookmarksDao) {
		this.bookmarksDao = bookmarksDao;
	}

	@Override
	public final void a(g_2<Long> emitter) {
		// Reads only furniture_id, typed as LONG, so column 0 is read with getLong.
		final CursorReader cursor = bookmarksDao.database.connection.query(QueryBuilder2.create(20)
				.select("bookmarks", true, new String[]{"furniture_id"})
				.from(new String[]{"bookmarks"}).toString(), CursorReader.DataType.LONG);
		try {
			// Checks emitter.b() before each row, so the loop stops as soon as it returns true,
			// even with rows left.
			while (!emitter.b() && cursor.moveToNext()) {
				emitter.a(Long.valueOf(cursor.getLong(0)));
			}
			// emitter.a() is called only when emitter.b() is still false after the loop.
			if (!emitter.b()) emitter.a();
		} catch (Exception e) {
			// Any exception while reading goes to emitter.a(e), and the cursor is still closed in
			// finally.
			emitter.a(e);
		}
		finally { cursor.close();
		}
	}
}
