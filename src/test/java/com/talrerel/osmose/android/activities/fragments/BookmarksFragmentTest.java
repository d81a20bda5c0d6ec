/*
 * Tests of the bookmarks grid against a catalogue that CatalogueFixture serves from a temporary
 * folder. Before each test, catalog 1 is edited to have datasheets, the catalogue is downloaded,
 * and furnitures 100 and 101 are bookmarked; after each test those bookmarks are removed and the
 * server is stopped. Some tests build BookmarksActivity with Robolectric and read the
 * FurnitureAdapter directly, polling with runUntil until the asynchronous listing arrives. Others
 * sign a UserRun in from the launcher and act on the shown views with long presses, taps and timed
 * waits. The helpers find a furniture by name, either among the adapter's items or among the views
 * on screen.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.BookmarksActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.adapters.FurnitureAdapter;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.cart.BookmarksDao;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class BookmarksFragmentTest {

    /**
     * Gives each test fresh folders for the server data and the run data, and deletes them
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    /** The catalogue, with datasheets (a tap opens one), and the sofa and the armchair bookmarked. */
    @Before
    public void bookmarkTwoFurnitures() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // String.replace adds "datasheet": true to the catalog entry with id 1. If that exact text
        // is absent, the file stays as it was.
        catalogue.edit("catalogs.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"datasheet\": true,"));
        catalogue.download();
        // Removing first means the add starts from neither bookmark, whatever an earlier test left
        // behind.
        BookmarksDao.removeBookmarks(Repositories.bookmarks(), Arrays.asList(100L, 101L));
        BookmarksDao.addBookmarks(Repositories.bookmarks(), Arrays.asList(100L, 101L));
    }

    /** The bookmarks outlive a test in this JVM: none is left for the next tests. */
    @After
    public void stopServer() {
        BookmarksDao.removeBookmarks(Repositories.bookmarks(), Arrays.asList(100L, 101L));
        catalogue.stop();
    }

    @Test
    public void gridShowsTheBookmarksAndDeletesTheSelectedOnes() throws Exception {
        final BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.fragment_bookmarks_recycler);
        // The grid fills asynchronously, so the test polls for both names. Sorting makes the
        // comparison independent of display order.
        runUntil(() -> names(grid).size() == 2);
        final List<String> shown = names(grid);
        Collections.sort(shown);
        assertEquals(Arrays.asList("Canapé Lina", "Fauteuil Mia"), shown);

        // A long press starts the selection, a tap adds the other one
        cell(grid, "Canapé Lina").performLongClick();
        idle();
        cell(grid, "Fauteuil Mia").performClick();
        idle();
        final FurnitureAdapter adapter = (FurnitureAdapter) grid.getAdapter();
        // The long press selected one card and the tap added the second, so both count as
        // selected.
        assertEquals(2, adapter.getSelectedItemCount());
        // Tapping while selecting opens nothing
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        activity.findViewById(R.id.fragment_bookmarks_deletebutton).performClick();
        // The delete button drops the selected bookmarks. The test checks that the grid empties,
        // that storage no longer holds either furniture, and that the selection was cleared.
        runUntil(() -> names(grid).isEmpty());
        assertFalse(Bookmarks.isBookmarked(CatalogueFixture.furniture(100)));
        assertFalse(Bookmarks.isBookmarked(CatalogueFixture.furniture(101)));
        assertEquals(0, adapter.getSelectedItemCount());
    }

    /**
     * From the launcher: a long-pressed card, and each one tapped after it, looks selected until tapped again,
     * also once the grid has listed its cards again.
     */
    @Test
    public void aSelectedBookmarkLooksSelected() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        // The finally block stops the run even when an assertion fails, so the next test does not
        // inherit it.
        try {
            BookmarksDao.addBookmarks(Repositories.bookmarks(), Arrays.asList(100L, 101L));
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_bookmarks));
            run.longPress(card(run, "Canapé Lina"));
            // The grid lists its cards again a second after it opens (BaseFragment.scheduleRefresh)
            final long listedAgain = SystemClock.uptimeMillis() + 1500;
            run.waitFor(() -> SystemClock.uptimeMillis() > listedAgain);
            // The action bar title shows the selection count, which is "1" after a single long
            // press.
            assertEquals("1", ((TextView) run.find(v -> v.getId() == android.support.v7.appcompat.R.id.action_bar_title)).getText().toString());
            assertTrue(looksSelected(card(run, "Canapé Lina")));
            run.tap(card(run, "Fauteuil Mia"));
            assertTrue(looksSelected(card(run, "Canapé Lina")) && looksSelected(card(run, "Fauteuil Mia")));
            run.tap(card(run, "Canapé Lina"));
            // Tapping a selected card deselects only that card, and the other stays selected.
            assertTrue(!looksSelected(card(run, "Canapé Lina")) && looksSelected(card(run, "Fauteuil Mia")));
        } finally {
            run.stop();
        }
    }

    /**
     * From the launcher: a card tapped as the grid lists its cards again (BaseFragment.scheduleRefresh, a second after
     * it opens), its row having no position until the grid is laid out again, does nothing.
     */
    @Test
    public void aCardTappedAsTheGridIsListedAgainDoesNothing() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            BookmarksDao.addBookmarks(Repositories.bookmarks(), Arrays.asList(100L, 101L));
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_bookmarks));
            final Activity bookmarks = run.top();
            final View card = card(run, "Canapé Lina");
            // card() climbs to the direct child of the RecyclerView, so the card's parent is the
            // grid itself.
            final RecyclerView grid = (RecyclerView) card.getParent();
            // The flag makes only the first range change trigger the tap. Later changes, including
            // any caused by the tap, post nothing more.
            final boolean[] tapped = {false};
            // The reload marks the rows (ItemAdapter.selectAll), then posts its cards to the grid: a finger lifted
            // in between has its click come once the cards are in, before the grid is laid out with them
            grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeChanged(final int start, final int count) {
                    if (!tapped[0]) {
                        tapped[0] = true;
                        // Posting defers the touch until the current notification has finished, so
                        // the tap lands between the cards being posted and the next layout.
                        grid.post(() -> tap(card));
                    }
                }
            });
            run.waitFor(() -> tapped[0]);
            run.idle();
            // The tapped card opened nothing, because the bookmarks screen is still on top, and it
            // is not selected either.
            assertSame(bookmarks, run.top());
            assertFalse(looksSelected(card(run, "Canapé Lina")));
        } finally {
            run.stop();
        }
    }

    @Test
    public void aTapOpensTheBookmarkedFurnitureInTheCatalogue() throws Exception {
        final BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.fragment_bookmarks_recycler);
        runUntil(() -> names(grid).size() == 2);

        cell(grid, "Fauteuil Mia").performClick();
        idle();
        // getNextStartedActivity returns the intent the tap started and removes it from the
        // shadow's queue.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        final CatalogDisplayState state = (CatalogDisplayState) intent.getSerializableExtra("CATALOG_ITEM_KEY");
        // The mode is DATASHEET because setup gave catalog 1 datasheets, and the selected
        // configuration carries furniture id 101.
        assertEquals(CatalogDisplayState.DisplayMode.DATASHEET, state.displayMode);
        assertEquals(Long.valueOf(101), state.selectedConfiguration.get().first);
    }

    @Test
    public void selectAllTakesEveryBookmark() throws Exception {
        final BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.fragment_bookmarks_recycler);
        runUntil(() -> names(grid).size() == 2);
        cell(grid, "Fauteuil Mia").performLongClick();
        idle();

        final BookmarksFragment fragment = (BookmarksFragment) activity.fragments().findByTag("bookmark_fragment_tag");
        // The long press put the grid in selection mode. onMenuItemClicked returns true when it
        // handles the select-all item.
        assertTrue(fragment.onMenuItemClicked(R.id.furniture_selection_all));
        // Every item the adapter holds must count as selected.
        assertEquals(grid.getAdapter().getItemCount(), ((FurnitureAdapter) grid.getAdapter()).getSelectedItemCount());
    }

    @Test
    public void withoutBookmarksTheEmptyViewLeadsToTheCatalogue() throws Exception {
        // Both bookmarks are removed before the activity is built, so the screen opens with
        // nothing to list.
        BookmarksDao.removeBookmarks(Repositories.bookmarks(), Arrays.asList(100L, 101L));
        final BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        final View empty = activity.findViewById(android.R.id.empty);
        // The empty view appears only once the empty listing has arrived, so the test polls for it
        // before tapping its button.
        runUntil(() -> empty.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.fragment_bookmarks_empty_button).performClick();
        idle();
        assertEquals(CatalogActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The names of the furniture the grid shows, in order. */
    private static List<String> names(final RecyclerView grid) {
        final List<String> names = new ArrayList<>();
        final FurnitureAdapter adapter = (FurnitureAdapter) grid.getAdapter();
        // A missing adapter yields an empty list instead of failing, which lets runUntil poll
        // before the grid is set up. Only OTHER items are furniture, so items of any other type
        // are skipped.
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            final TypedItem item = (TypedItem) adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER) {
                names.add(((Furniture) item.getValue()).name());
            }
        }
        return names;
    }

    /** The shown card of the furniture with that name. */
    private static View card(final UserRun run, final String name) throws Exception {
        // This finds the shown name label, then climbs parents up to the view held directly by a
        // RecyclerView, which is the whole card.
        View card = run.find(v -> v.getId() == R.id.item_furniture_name && name.contentEquals(((TextView) v).getText()));
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        return card;
    }

    /** A finger down and up at the centre of the view, its click left to the main looper. */
    private static void tap(final View view) {
        final int[] at = new int[2];
        // Window coordinates plus half the size give the centre. For example, a 300×400 card at
        // (40, 200) is touched at (190, 400).
        view.getLocationInWindow(at);
        final long now = SystemClock.uptimeMillis();
        for (final int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            final MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            // Dispatching from the root view goes through normal hit testing, as a real touch
            // does. Both events share one timestamp, and each is recycled back to the pool.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Whether the card is selected and tinted so. */
    private static boolean looksSelected(final View card) {
        // A card looks selected when it is activated and its foreground colour is not fully
        // transparent. getCurrent reads the drawable in use for the card's current state.
        return card.isActivated() && card.getForeground() != null && ((ColorDrawable) card.getForeground().getCurrent()).getAlpha() > 0;
    }

    /** The laid out cell of the furniture with that name. */
    private static View cell(final RecyclerView grid, final String name) {
        final FurnitureAdapter adapter = (FurnitureAdapter) grid.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final TypedItem item = (TypedItem) adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER && name.equals(((Furniture) item.getValue()).name())) {
                // findViewHolderForAdapterPosition returns null for positions that are not laid
                // out, so the caller needs the grid laid out first.
                return grid.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("No cell for " + name);
    }
}
