/*
 * Checks on Robolectric that toggling a bookmark on a furniture item flips its stored state and
 * reports the new state through a callback. Each toggle's result is checked only after runUntil
 * sees the results list grow, since the callback may arrive after toggleBookmark returns. A
 * furniture flagged as a room is toggled too: it stays unbookmarked and reports false.
 */
package com.talrerel.osmose.android.util;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Builds a Furniture from empty temp data with only the id and the room flag set, the two
     * fields these checks depend on.
     */
    private static Furniture furniture(final long id, final boolean room) {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        data.initAsEmpty();
        data.id = id;
        data.isRoom = room;
        return new Furniture(data);
    }

    @Test
    public void togglesAndRemovesBookmarks() throws InterruptedException {
        // Opens the local database before any toggle reads or writes bookmarks.
        new LocalDatabaseFixture().open();
        final DisposableMap disposables = new DisposableMap();
        final List<Boolean> results = new ArrayList<>();
        final Furniture table = furniture(3, false);

        Bookmarks.toggleBookmark(table, disposables, results::add, Throwable::printStackTrace);
        // results grows by one per finished toggle, so waiting for sizes 1, 2 and 3 marks the end
        // of each toggle in turn.
        runUntil(() -> results.size() >= 1);
        assertTrue(Bookmarks.isBookmarked(table));

        Bookmarks.toggleBookmark(table, disposables, results::add, Throwable::printStackTrace);
        runUntil(() -> results.size() >= 2);
        assertFalse(Bookmarks.isBookmarked(table));

        // A room is never bookmarked.
        final Furniture room = furniture(4, true);
        Bookmarks.toggleBookmark(room, disposables, results::add, Throwable::printStackTrace);
        runUntil(() -> results.size() >= 3);
        assertFalse(Bookmarks.isBookmarked(room));
        // One reported state per toggle: true after bookmarking the table, false after
        // unbookmarking it, false for the room.
        assertEquals(Arrays.asList(true, false, false), results);
    }
}
