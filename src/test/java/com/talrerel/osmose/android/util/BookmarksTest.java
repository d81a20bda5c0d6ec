package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    private static Furniture furniture(final long id, final boolean room) {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        data.initAsEmpty();
        data.id = id;
        data.isRoom = room;
        return new Furniture(data);
    }

    /** Runs the main looper until the background write has answered. */
    private static void waitFor(final List<Boolean> results, final int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void togglesAndRemovesBookmarks() throws InterruptedException {
        new LocalDatabaseFixture().open();
        final DisposableMap disposables = new DisposableMap();
        final List<Boolean> results = new ArrayList<>();
        final Furniture table = furniture(3, false);

        Bookmarks.toggleBookmark(table, disposables, results::add, Throwable::printStackTrace);
        waitFor(results, 1);
        assertTrue(Bookmarks.isBookmarked(table));

        Bookmarks.toggleBookmark(table, disposables, results::add, Throwable::printStackTrace);
        waitFor(results, 2);
        assertFalse(Bookmarks.isBookmarked(table));

        // A room is never bookmarked.
        final Furniture room = furniture(4, true);
        Bookmarks.toggleBookmark(room, disposables, results::add, Throwable::printStackTrace);
        waitFor(results, 3);
        assertFalse(Bookmarks.isBookmarked(room));
        assertEquals(Arrays.asList(true, false, true), results);
    }
}
