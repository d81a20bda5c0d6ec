/*
 * Reads and changes the bookmark state of furniture items through the shared bookmarks repository.
 * isBookmarked asks the repository by id, and toggleBookmark uses that answer to choose between
 * removeBookmarks and an insert. Both writes run as a Completable on an io scheduler and report on
 * the Android main thread, passing the new state to the callback (true after adding, false after
 * removing) or the throwable to onError. Both paths store their subscription under one shared key
 * of the DisposableMap.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.cart.BookmarksDao;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public final class Bookmarks {
	/** Whether bookmarks are enabled for the application. */
	public static boolean isEnabled(final Context context) {
		// The flag comes from a boolean resource, so it can differ between builds or resource
		// configurations.
		return context.getResources().getBoolean(R.bool.enable_bookmarks);
	}

	/** Whether provided child is currently bookmarked. */
	public static boolean isBookmarked(final Furniture child) {
		// A null child counts as not bookmarked; otherwise the repository is asked on every call,
		// so the answer follows its current contents.
		return child != null && Repositories.bookmarks().isBookmarked(child.id());
	}

	/** Toggle bookmark status for provided child. */
	public static void toggleBookmark(final Furniture child, final DisposableMap disposables,
			final ListCallback<Boolean> callback, final Consumer<Throwable> onError) {
		// A null child returns at once, and neither the callback nor onError is called.
		if (child == null) {
			return;
		}
		// An already bookmarked child takes the removal path, whose success reports false.
		if (isBookmarked(child)) {
			removeBookmarks(disposables, callback, onError, child);
		} else {
			final List<Long> ids = new ArrayList<>(1);
			// Only furniture that is not a room is added. Anything else leaves ids empty, no insert
			// runs and the child is reported as not bookmarked.
			for (CategoryChild tested : new CategoryChild[]{child}) {
				if (tested != null && tested.type() == ChildType.FURNITURE && !((Furniture) tested).isRoom()) {
					ids.add(tested.id());
				}
			}
			// This report is made synchronously on the caller's thread, before anything is
			// scheduled.
			if (ids.isEmpty()) {
				callback.call(false);
				return;
			}
			// The repository is fetched on the caller's thread; only the insert itself is deferred
			// to the io thread.
			final BookmarksDao bookmarks = Repositories.bookmarks();
			// The insert starts only when subscribed. On success the callback gets true on the
			// main thread; on failure only onError is called.
			disposables.replace("BookmarksHelperSubscription",
					Completable.fromAction((Action) () -> BookmarksDao.addBookmarks(bookmarks, ids))
					.subscribeOn(Schedulers.io()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(() -> callback.call(true), onError));
		}
	}

	/** Remove the provided children from bookmarks. */
	public static void removeBookmarks(final DisposableMap disposables,
			final ListCallback<Boolean> callback, final Consumer<Throwable> onError, final CategoryChild... children) {
		// Any furniture-type child is kept here, rooms included, unlike the add path; null and
		// other types are skipped.
		final List<Long> ids = new ArrayList<>(children.length);
		for (CategoryChild tested : children) {
			if (tested != null && tested.type() == ChildType.FURNITURE) {
				ids.add(tested.id());
			}
		}
		// An empty id list is not short-circuited: calling with no children still schedules a
		// removal of an empty list and then reports false.
		final BookmarksDao bookmarks = Repositories.bookmarks();
		disposables.replace("BookmarksHelperSubscription",
				Completable.fromAction((Action) () -> BookmarksDao.removeBookmarks(bookmarks, ids))
				.subscribeOn(Schedulers.io()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> callback.call(false), onError));
	}
}
