/*
 * Robolectric tests of the furniture datasheet for the sofa, furniture 100. Setup edits the served
 * catalogue: details, reviews and album tabs, three reviews, shown prices and a second photo. It
 * also removes any bookmark left on the sofa. Most tests call openSofa, which downloads the
 * catalogue, starts CatalogActivity with the intent CatalogActivity.startForFurniture produced,
 * and waits for a filled description list. Helpers force a fixed layout on lists, find rows and
 * clickable ancestors of a label, and search nested fragment managers. The last test instead runs
 * the app from the launcher on the richer data of CatalogueFixture.runData.
 */
package com.talrerel.osmose.android.activities.description;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.views.BookmarkButton;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class FurnitureDescriptionFragmentTest {

    /**
     * A fresh folder per test, so edits to the served files stay local.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Download is left to openSofa, so the launcher test can serve its own folder instead.
     */
    private CatalogueFixture catalogue;

    /** The sofa's catalogue shows details, reviews and album; the sofa has three reviews and two photos. */
    @Before
    public void serveTheCatalogue() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // Lists neither the presentation nor the more-details tab; the replace needs that exact
        // closing text in catalogs.json.
        catalogue.edit("catalogs.json", json -> json.replace("\"primary_category_id\": 10}",
            "\"primary_category_id\": 10, \"furniture_description_tabs\": [\"details\", \"reviews\", \"album\"]}"));
        // The ratings are served in the order 2, 5, 3, so the sorted order the reviews test checks
        // differs from the served order.
        org.apache.commons.io.FileUtils.writeStringToFile(new File(catalogue.data, "catalogue/comments.json"), "["
            + "{\"id\": 1, \"furniture_id\": 100, \"author\": \"Anne\", \"rating\": 2, \"text\": \"Ferme\"},"
            + "{\"id\": 2, \"furniture_id\": 100, \"author\": \"Paul\", \"rating\": 5, \"text\": \"Parfait\"},"
            + "{\"id\": 3, \"furniture_id\": 100, \"author\": \"Lea\", \"rating\": 3, \"text\": \"Bien\"}]", StandardCharsets.UTF_8);
        catalogue.edit("companies.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"display_price\": true,"));
        // Cuts the file at its last ']' and appends document 710 before closing the array again,
        // giving the sofa a second photo at position 2.
        catalogue.edit("documents.json", json -> json.substring(0, json.lastIndexOf(']')).trim()
            + ",\n  {\"id\": 710, \"type\": \"photo\", \"fileable_type\": \"furniture\", \"fileable_id\": 100,"
            + " \"file_url\": \"{base}/files/armchair.jpg\", \"file_size\": 659, \"position\": 2}\n]\n");
        // Bookmarks outlive a test in this JVM
        BookmarksDao.removeBookmarks(Repositories.bookmarks(), Arrays.asList(100L));
    }

    @After
    public void stopServer() {
        catalogue.stop();
    }

    @Test
    public void theDatasheetShowsPriceAndEcotaxAndBookmarks() throws Exception {
        final CatalogActivity screen = openSofa();
        final View details = rowWith(screen, R.id.fragment_description_details_name);

        assertEquals("Canapé Lina", text(details, R.id.fragment_description_details_name));
        // The price with its ecotax, and the ecotax alone
        assertEquals("905.5 EUR", text(details, R.id.fragment_description_details_price));
        assertEquals(View.VISIBLE, details.findViewById(R.id.fragment_description_details_ecotax).getVisibility());
        assertTrue(text(details, R.id.fragment_description_details_ecotax).contains("6.5 EUR"));

        final Furniture sofa = CatalogueFixture.furniture(100);
        assertFalse(Bookmarks.isBookmarked(sofa));
        // The label's clickable ancestor is pressed; the bookmark is saved asynchronously, hence
        // the wait.
        buttonWithText(details, details.getContext().getString(R.string.furniture_bookmarks)).performClick();
        runUntil(() -> Bookmarks.isBookmarked(sofa));
    }

    @Test
    public void addToCartPutsTheSofaInTheCart() throws Exception {
        final CatalogActivity screen = openSofa();
        final View details = rowWith(screen, R.id.fragment_description_details_name);

        // The button's text comes from CartResources, so the lookup follows whatever label the app
        // uses.
        buttonWithText(details, CartResources.getCartString(screen, CartResources.CartMessage.recapAddAndCartButton)).performClick();

        runUntil(() -> !Repositories.cart().contentAsObservable().toList().blockingGet().isEmpty());
    }

    @Test
    public void theReviewsOpenSortedByRating() throws Exception {
        final CatalogActivity screen = openSofa();

        // The reviews row opens the full reviews screen, which appears only after the wait.
        rowWith(screen, R.id.fragment_description_reviews_title).performClick();
        runUntil(() -> screen.findViewById(R.id.fragment_review_full_recycler) != null);
        final Spinner sort = screen.findViewById(R.id.fragment_review_spinner);
        // With the first sort choice, the expected order is ascending: 2, 3, 5.
        sort.setSelection(0);
        idle();
        final RecyclerView reviews = screen.findViewById(R.id.fragment_review_full_recycler);
        // The forced layout in each round makes the recycler bind its rows until all three reviews
        // are children.
        runUntil(() -> { layout(reviews); return reviews.getChildCount() == 3; });

        final List<Float> ratings = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ratings.add(((RatingBar) reviews.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_comment_ratingbar)).getRating());
        }
        assertEquals("[2.0, 3.0, 5.0]", ratings.toString());

        // Back closes the reviews, not the datasheet
        screen.onBackPressed();
        idle();
        assertFalse(screen.isFinishing());
        // The reviews fragment must be gone while the activity stays open.
        assertTrue(fragment(screen, ReviewFragment.class) == null);
    }

    @Test
    public void tappingAnAlbumPhotoOpensTheAlbumOnIt() throws Exception {
        final CatalogActivity screen = openSofa();
        final View album = rowWith(screen, R.id.fragment_description_album_pager);
        final android.support.v4.view.ViewPager pager = album.findViewById(R.id.fragment_description_album_pager);
        // Two pages: the catalogue's first photo and document 710.
        assertEquals(2, pager.getAdapter().getCount());

        // Lays out the pager so its first page exists as a child that can be clicked.
        layout((ViewGroup) album);
        pager.getChildAt(0).performClick();
        runUntil(() -> fragment(screen, AlbumFragment.class) != null);
        idle();
        final android.support.v4.view.ViewPager full = screen.findViewById(R.id.fragment_description_album_full_pager);
        // The full-screen album holds the same two photos.
        assertEquals(2, full.getAdapter().getCount());
    }

    @Test
    public void aSheetShowsEveryTabAndItsBookmarkButtonBookmarks() throws Exception {
        // runData's copy lives in its own folder, separate from the setup's unused one.
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            run.tap("Canapés");
            run.tap("Canapés");
            run.tap("Canapé Lina");
            final View sheet = CatalogueFixture.shown(run, R.id.fragment_description_recycler);

            // Details (the reference's label in bold, not its markup), with the bookmark button beside the cart's
            assertTrue(seen(run, sheet, "906.4 EUR"));
            assertTrue(seen(run, sheet, "Référence SOF-01"));
            final Furniture sofa = CatalogueFixture.furniture(100);
            assertFalse(Bookmarks.isBookmarked(sofa));
            run.tap(run.find(v -> v instanceof BookmarkButton));
            run.waitFor(() -> Bookmarks.isBookmarked(sofa));
            // Presentation, both reviews one under the other, the album, the measurements in the numeric font
            for (final String text : new String[] {"Canapé droit 3 places", "Anne", "Ferme", "Paul", "Parfait"}) {
                assertTrue(text, seen(run, sheet, text));
            }
            // The first photo is the presentation's, the second the album's
            final ViewPager album = CatalogueFixture.shown(run, R.id.fragment_description_album_pager);
            // With the presentation tab shown, the first photo belongs to it, leaving one page
            // here instead of the two seen without it.
            assertEquals(1, album.getAdapter().getCount());
            assertTrue(seen(run, sheet, "210 cm"));
            run.tap(album);
            // The full album opened by the tap likewise holds only that one photo.
            final ViewPager photos = CatalogueFixture.shown(run, R.id.fragment_description_album_full_pager);
            assertEquals(1, photos.getAdapter().getCount());
        } finally {
            // Stopping in finally ends the launcher run even when an assertion fails.
            run.stop();
        }
    }

    /** Whether the text shows whole in the list, once the user has moved the list up to it. */
    private static boolean seen(final UserRun run, final View list, final String text) throws Exception {
        final int[] at = new int[2];
        list.getLocationInWindow(at);
        // The list's own rectangle in window coordinates; a text counts only if it lies wholly
        // inside it.
        final Rect shown = new Rect(at[0], at[1], at[0] + list.getWidth(), at[1] + list.getHeight());
        // At most eight drags; the view is looked up again each round because the list recycles
        // its rows.
        for (int moves = 0; moves < 8; moves++) {
            final View view = run.find(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
            final int[] where = new int[2];
            view.getLocationInWindow(where);
            // A zero-sized view is not counted as seen even when its position falls inside the
            // list.
            if (view.getWidth() > 0 && view.getHeight() > 0 && shown.contains(new Rect(where[0], where[1],
                    where[0] + view.getWidth(), where[1] + view.getHeight()))) {
                return true;
            }
            // Drags up by a third of the list's height, bringing later rows into view; after eight
            // tries the result is false.
            run.drag(list, 0, -list.getHeight() / 3f);
        }
        return false;
    }

    private CatalogActivity openSofa() throws Exception {
        // Must run first: furniture(100) below reads the downloaded data.
        catalogue.download();
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CatalogActivity.startForFurniture(from, CatalogueFixture.furniture(100), Optional.absent());
        // The start request is only recorded, so the intent is taken from it and the activity is
        // built by hand.
        final Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        final CatalogActivity screen = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        // Waits until the fragment, its list and at least one item all exist.
        runUntil(() -> fragment(screen, FurnitureDescriptionFragment.class) != null
            && screen.findViewById(R.id.fragment_description_recycler) != null
            && ((RecyclerView) screen.findViewById(R.id.fragment_description_recycler)).getAdapter().getItemCount() > 0);
        return screen;
    }

    /** The datasheet row holding a view with that id. */
    private static View rowWith(final CatalogActivity screen, final int id) throws Exception {
        final RecyclerView list = screen.findViewById(R.id.fragment_description_recycler);
        final View[] found = new View[1];
        // Lays the list out again in each round, so rows bound after data arrives become children;
        // the direct child holding the id is returned.
        runUntil(() -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(id) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static View buttonWithText(final View row, final String text) {
        final List<View> all = new ArrayList<>();
        // Collects the whole subtree in pre-order; the first TextView whose text equals the label
        // wins.
        collect(row, all);
        for (final View view : all) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                View clickable = view;
                // Climbs to the nearest ancestor with a click listener, or stops at the topmost
                // View if none has one.
                while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
                    clickable = (View) clickable.getParent();
                }
                return clickable;
            }
        }
        // No matching label fails the test at once rather than returning null.
        throw new AssertionError("No button " + text);
    }

    private static void collect(final View view, final List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <F extends Fragment> F fragment(final CatalogActivity screen, final Class<F> type) {
        // Breadth-first over the activity's fragments and, for added ones, their child fragments;
        // returns null when no fragment of that type is found.
        final List<Fragment> pending = new ArrayList<>(screen.getSupportFragmentManager().getFragments());
        while (!pending.isEmpty()) {
            final Fragment fragment = pending.remove(0);
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            if (fragment.isAdded()) {
                pending.addAll(fragment.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    private static void layout(final ViewGroup list) {
        // Exactly 480 by 4000 pixels, tall enough to hold many rows at once regardless of the
        // emulated screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }
}
