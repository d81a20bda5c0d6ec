package com.talrerel.osmose.core.cart;

import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

/**
 * Rx class for providing a synchronous stream of bookmark ids
 *
 */
public final class BookmarkSubscriber implements FlowableOnSubscribe<Long> {

	final BookmarksDao bookmarksDao;

	public BookmarkSubscriber(BookmarksDao bookmarksDao) {
		this.bookmarksDao = bookmarksDao;
	}

	@Override
	public final void subscribe(FlowableEmitter<Long> emitter) {
		// Reads only furniture_id, typed as LONG, so column 0 is read with getLong.
		final CursorReader cursor = bookmarksDao.database.database.query(QueryBuilder.create(20)
				.select("bookmarks", true, new String[]{"furniture_id"})
				.from(new String[]{"bookmarks"}).toString(), CursorReader.DataType.LONG);
		try {
			// Checks emitter.isCancelled() before each row, so the loop stops as soon as it returns true,
			// even with rows left.
			while (!emitter.isCancelled() && cursor.refresh()) {
				emitter.onNext(Long.valueOf(cursor.getLong(0)));
			}
			// emitter.onComplete() is called only when emitter.isCancelled() is still false after the loop.
			if (!emitter.isCancelled()) emitter.onComplete();
		} catch (Exception e) {
			// Any exception while reading goes to emitter.onError(e), and the cursor is still closed in
			// finally.
			emitter.onError(e);
		}
		finally { cursor.load();
		}
	}
}
