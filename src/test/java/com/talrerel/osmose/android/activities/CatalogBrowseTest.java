/*
 * Exercises catalogue browsing in CatalogActivity in two ways. Some tests build the activity
 * straight from the start-up display state through cacheTheCatalogueAndOpenIt and read the
 * navigation stack from the presenter's search factory. Others sign in a UserRun and reach the
 * catalogue through the drawer, tapping and typing as a user does. The fields fixture, activity
 * and presenter are set only by the first kind, so stopServer checks fixture for null. The helpers
 * find, tap, shows, row, top and collect walk the window's view tree, and the waits poll because
 * lists load on background threads.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode;
import com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayType;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue as the app shows it: cached from the server's stand-in, then browsed in CatalogActivity
 * opened with its start-up state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class CatalogBrowseTest {

    /**
     * A fresh directory per test holds the server files or the run's data.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These three are set by cacheTheCatalogueAndOpenIt or by the background test. They stay null
     * in the UserRun tests.
     */
    private CatalogueFixture fixture;
    private CatalogActivity activity;
    private CatalogView presenter;

    /**
     * Caches an edited catalogue, then opens CatalogActivity on its start-up state and keeps the
     * activity and its catalogue screen for the assertions.
     */
    private void cacheTheCatalogueAndOpenIt() throws Exception {
        fixture = new CatalogueFixture(folder.newFolder("server"));
        // The living room catalogue is searchable by name
        fixture.edit("catalogs.json", json -> json.replace("\"primary_category_id\": 10}",
            "\"primary_category_id\": 10, \"name_search_enabled\": true}"));
        fixture.download();

        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // forStartup picks the first display. With the fixture's two catalogues it is the
        // catalogue list.
        final Intent intent = CatalogActivity.createIntent(from, CatalogDisplayState.forStartup(from));
        final ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class, intent).setup();
        // Lets the activity's first load run before the screen is fetched.
        idle();
        activity = controller.get();
        // The catalogue screen shown inside the activity. Its search factory holds the navigation
        // stack read by top.
        presenter = (CatalogView) activity.getScreen(ScreenDestination.CATALOG_IN_ACTIVITY);
    }

    @After
    public void stopServer() {
        // UserRun tests never create a fixture, so there is nothing to stop for them.
        if (fixture != null) {
            fixture.stop();
        }
    }

    @Test
    public void aTypoOrALoneDotInAWidthIsLeftOutAndTheResultShowsAboveTheSearchPanel() throws Exception {
        // The run gets its own data folder, apart from the server folder other tests use.
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            // The first tap on the search button opens the search panel. The second tap, further
            // down, submits it.
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_catalog_search_button));
            final List<View> fields = new ArrayList<>();
            // collect walks depth-first, parent before children, so the fields come in layout
            // order.
            collect(CatalogueFixture.shown(run, R.id.search_fields_grid), EditText.class, fields);
            // Name, then the width's minimum and maximum; an O typed for a zero in the minimum, a lone "." in the maximum
            final EditText minimumWidth = (EditText) fields.get(1);
            // Keys 1, O, 0, 0 are typed one by one. The field keeps only 1, 0, 0, which gives
            // "100".
            run.typeKeys(minimumWidth, "1O00");
            assertEquals("100", minimumWidth.getText().toString());
            // The maximum holds only ".", and the search must still run.
            run.typeKeys((EditText) fields.get(2), ".");

            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_catalog_search_button));
            // Polls until the sofa appears. Its absence would show the width filter or the search
            // never ran.
            run.waitFor(() -> UserRun.texts().contains("Canapé Lina"));
            assertFalse(UserRun.texts().contains("Fauteuil Mia"));
            // The results scroll above the search panel: a swipe up brings the sofa's card whole, to its bookmark button
            final View results = CatalogueFixture.shown(run, R.id.fragment_furniture_recycler);
            // Dragging up by the whole window height scrolls the results over the panel, so the
            // card's bookmark button is on screen.
            run.drag(results, 0, -results.getRootView().getHeight());
            run.tap(CatalogueFixture.<View>shown(run, R.id.item_furniture_bookmark));
            // Furniture 100 being bookmarked proves the tapped button belonged to the sofa's card.
            assertTrue(Bookmarks.isBookmarked(CatalogueFixture.furniture(100)));
        } finally {
            run.stop();
        }
    }

    /** The search panel's own controls: reset empties what was typed, validate and close hide the panel. */
    @Test
    public void theSearchPanelsControlsResetItAndHideIt() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_catalog_search_button));
            // The first EditText found is the name field.
            run.typeKeys((EditText) run.find(v -> v instanceof EditText), "Lina");
            run.tap(CatalogueFixture.<View>shown(run, R.id.search_fields_reset));
            // Reset leaves the name field empty.
            assertEquals("", ((EditText) run.find(v -> v instanceof EditText)).getText().toString());
            run.tap(CatalogueFixture.<View>shown(run, R.id.search_fields_validate));
            // The panel hides after validate. waitFor polls because it may hide only after queued
            // work.
            run.waitFor(() -> !run.top().findViewById(R.id.search_fields_panel).isShown());

            // Goes back, then reopens the panel so the close control is tested on its own.
            run.back();
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_catalog_search_button));
            run.tap(CatalogueFixture.<View>shown(run, R.id.search_fields_close));
            run.waitFor(() -> !run.top().findViewById(R.id.search_fields_panel).isShown());
        } finally {
            run.stop();
        }
    }

    /** A list's first row, categories or a search's results, starts right below the toolbar: no empty band. */
    @Test
    public void aListsFirstRowStartsRightBelowTheToolbar() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            final View toolbar = run.top().findViewById(R.id.activity_catalog_host_toolbar);
            // below is the toolbar's bottom edge in window coordinates.
            final int below = top(toolbar) + toolbar.getHeight();
            // For example, a toolbar at y 0 that is 56 high gives below = 56. A first row whose
            // top is at 56 gives a gap of 0.
            final int gap = top(row(run.find(v -> v instanceof TextView && "Canapés".contentEquals(((TextView) v).getText())))) - below;
            // Any gap from 0 up to just under one toolbar height passes. The failure message
            // carries the measured gap.
            assertTrue("gap " + gap, gap >= 0 && gap < toolbar.getHeight());

            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_catalog_search_button));
            run.typeKeys((EditText) run.find(v -> v instanceof EditText), "Lina");
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_catalog_search_button));
            // The price text shows once the search results are listed.
            run.waitFor(() -> UserRun.texts().contains("906.4 EUR"));
            // Lets the results' layout settle before their row is measured.
            run.idle();
            // The results' first row must sit exactly as far below the toolbar as the category
            // list's first row.
            assertEquals(gap, top(row(run.find(v -> v.getId() == R.id.item_furniture_price))) - below);
        } finally {
            run.stop();
        }
    }

    @Test
    public void aListRowShowsItsStarsAndItsBookmarkButtonBookmarks() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            run.tap("Canapés");
            run.tap("Fauteuils");
            // The card shows each of its stars: the rating is as wide as it asks
            final View stars = CatalogueFixture.shown(run, R.id.item_furniture_ratingbar);
            final int width = stars.getWidth();
            // Measuring with UNSPECIFIED asks for the bar's natural width. Equality with the
            // laid-out width means no star was cut off.
            stars.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(width, stars.getMeasuredWidth());
            final Furniture armchair = CatalogueFixture.furniture(101);
            // Not bookmarked before the tap, so the wait below proves the tap did it.
            assertFalse(Bookmarks.isBookmarked(armchair));

            run.tap(CatalogueFixture.<View>shown(run, R.id.item_furniture_bookmark));
            run.waitFor(() -> Bookmarks.isBookmarked(armchair));
        } finally {
            run.stop();
        }
    }

    @Test
    public void cataloguesCategoriesAndFurnituresBrowseAndGoBack() throws Exception {
        cacheTheCatalogueAndOpenIt();
        // Two catalogues and no springboard catalogue: the start shows the catalogues
        assertEquals(DisplayMode.CATALOGS, top().displayMode);
        shows("Chambre");

        // tap waits for the row to show, clicks it, then idles.
        tap("Salon");
        assertEquals(DisplayType.CATEGORIES, top().displayType);
        assertEquals("Salon", top().catalog.getName());
        tap("Canapés");
        assertEquals("Canapés", top().category.get().getName());
        tap("Fauteuils");
        assertEquals(DisplayType.FURNITURES, top().displayType);
        shows("Fauteuil Mia");
        // find returns null when no shown TextView holds the text.
        assertNull(find("Canapé Lina"));
        // The title is the path, each catalogue and category under its short label
        assertTrue(title(), title().endsWith("/SAL/Canapés/Fauteuils"));

        // The screen's own back button pops one level of the stack.
        activity.findViewById(R.id.fragment_catalog_back_button).performClick();
        idle();
        assertEquals("Canapés", top().category.get().getName());
        shows("Fauteuils");
        assertTrue(title(), title().endsWith("/SAL/Canapés"));

        // The system back goes up one more level
        activity.onBackPressed();
        idle();
        // With no category on top, the display is the catalogue's root categories.
        assertFalse(top().category.isPresent());
        assertTrue(title(), title().endsWith("/SAL"));
    }

    @Test
    public void seeAllListsEveryFurnitureOfTheCategory() throws Exception {
        cacheTheCatalogueAndOpenIt();
        tap("Salon");
        tap("Canapés");
        // "See all" is offered at category level.
        final View seeAll = activity.findViewById(R.id.fragment_catalog_all_button);
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        seeAll.performClick();
        idle();
        assertEquals(DisplayMode.ALL_CHILDREN, top().displayMode);
        shows("Canapé Lina");
        shows("Fauteuil Mia");
        // The title's last step is the localised "all items" label.
        assertTrue(title().endsWith("/" + activity.getString(R.string.catalog_all_items_title)));
    }

    @Test
    public void searchFindsFurnitureByName() throws Exception {
        cacheTheCatalogueAndOpenIt();
        tap("Salon");
        tap("Canapés");
        // The first tap pushes a search display onto the stack.
        activity.findViewById(R.id.fragment_catalog_search_button).performClick();
        idle();
        assertEquals(DisplayMode.SEARCH_RESULTS, top().displayMode);

        final List<View> fields = new ArrayList<>();
        collect(activity.findViewById(R.id.search_fields_grid), EditText.class, fields);
        // In this setup the grid holds a single field, the name.
        assertEquals(1, fields.size());
        ((EditText) fields.get(0)).setText("Mia");
        // The stack's depth before submitting. Submitting must not push another level.
        final int depth = presenter.getSearchFactory().navigationFragment.items.size();
        activity.findViewById(R.id.fragment_catalog_search_button).performClick();
        idle();
        // The results on top are searched again in place
        assertEquals(depth, presenter.getSearchFactory().navigationFragment.items.size());
        assertEquals(DisplayMode.SEARCH_RESULTS, top().displayMode);
        // The first search's rows stay until the second one's results come in
        runUntil(() -> find("Canapé Lina") == null);
        shows("Fauteuil Mia");
    }

    @Test
    public void aBreadcrumbStepGoesBackToIt() throws Exception {
        cacheTheCatalogueAndOpenIt();
        tap("Salon");
        tap("Canapés");
        tap("Fauteuils");
        final Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.activity_catalog_host_title)).getText();
        // One clickable span per breadcrumb step.
        final ClickableSpan[] links = title.getSpans(0, title.length(), ClickableSpan.class);
        // Every step but the current one is a link
        assertEquals(presenter.getSearchFactory().navigationFragment.items.size() - 1, links.length);
        // The last link is the parent, Canapés. links.length - 2 is the step before it, Salon's
        // root, two levels up from Fauteuils.
        links[links.length - 2].onClick(activity.findViewById(R.id.activity_catalog_host_title));
        idle();
        assertEquals(DisplayType.CATEGORIES, top().displayType);
        assertFalse(top().category.isPresent());
        assertTrue(title(), title().endsWith("/SAL"));
    }

    @Test
    public void searchIsOfferedOnlyInASearchableCatalogue() throws Exception {
        cacheTheCatalogueAndOpenIt();
        // Only Salon was made searchable, so Chambre gets no search button.
        tap("Chambre");
        assertEquals(DisplayType.CATEGORIES, top().displayType);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_catalog_search_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_catalog_all_button).getVisibility());

        // Back to the catalogue list, to check that the searchable catalogue does show the button.
        activity.findViewById(R.id.fragment_catalog_back_button).performClick();
        idle();
        assertEquals(DisplayMode.CATALOGS, top().displayMode);
        tap("Salon");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_catalog_search_button).getVisibility());
    }

    @Test
    public void aDeepLinkOpensItsCategoryAndRefusesAnUnknownOne() throws Exception {
        cacheTheCatalogueAndOpenIt();
        // test() subscribes at once. 12 is a category the fixture's catalogue holds, and 999 is
        // one it lacks.
        final TestObserver<CatalogDisplayState> known = CatalogDisplayState.fromDeepLink(activity, 12).test();
        final TestObserver<CatalogDisplayState> unknown = CatalogDisplayState.fromDeepLink(activity, 999).test();
        // Waits until each observer has received a value or an error, whichever comes first.
        runUntil(() -> known.valueCount() + known.errorCount() > 0 && unknown.errorCount() + unknown.valueCount() > 0);
        final CatalogDisplayState state = known.values().get(0);
        assertEquals(DisplayMode.DIRECT_CHILDREN, state.displayMode);
        assertEquals(DisplayType.FURNITURES, state.displayType);
        assertEquals("Salon", state.catalog.getName());
        assertNotNull(state.company);
        // The refusal must be an IllegalArgumentException carrying the localised unknown-category
        // message.
        unknown.assertError(error -> error instanceof IllegalArgumentException
            && activity.getString(R.string.error_deep_linking_unknown_category).equals(error.getMessage()));
    }

    /** A company that shows catalogue backgrounds: a category without a photo opens over them. */
    @Test
    public void aCategoryWithoutAPhotoOpensWhenTheCompanyShowsBackgrounds() throws Exception {
        fixture = new CatalogueFixture(folder.newFolder("server"));
        // Adds display_catalog_background to company 1 before the download caches it.
        fixture.edit("companies.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"display_catalog_background\": true,"));
        fixture.download();
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        activity = Robolectric.buildActivity(CatalogActivity.class,
            CatalogActivity.createIntent(from, CatalogDisplayState.forStartup(from))).setup().get();
        idle();
        presenter = (CatalogView) activity.getScreen(ScreenDestination.CATALOG_IN_ACTIVITY);

        tap("Salon");
        tap("Canapés");
        assertEquals("Canapés", top().category.get().getName());
        shows("Fauteuils");
    }

    /**
     * The display state on top of the navigation stack, which is what the screen shows now.
     */
    private CatalogDisplayState top() {
        return presenter.getSearchFactory().navigationFragment.top();
    }

    /**
     * The breadcrumb title as plain text.
     */
    private String title() {
        return ((TextView) activity.findViewById(R.id.activity_catalog_host_title)).getText().toString();
    }

    /** Taps the row of a list that shows this text, once loaded, as a user does. */
    private void tap(final String text) throws InterruptedException {
        // The row must be shown first, because the lists load on background threads.
        shows(text);
        View row = find(text);
        // Climbs from the text to the list's item view, whose click opens the entry. The text must
        // sit inside a RecyclerView row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /** Waits until a list shows the text: the lists load on io threads. */
    private void shows(final String text) throws InterruptedException {
        runUntil(() -> find(text) != null);
    }

    /**
     * Returns the first shown TextView, in depth-first order, whose text equals the argument
     * exactly. isShown skips views that are hidden or inside hidden parents.
     */
    private TextView find(final String text) {
        final List<View> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, texts);
        for (final View view : texts) {
            if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** The row of a list that holds the view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The view's top y in window coordinates, read from getLocationInWindow.
     */
    private static int top(final View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /**
     * Adds the view itself if it matches, then recurses into each child in index order.
     */
    private static void collect(final View view, final Class<?> type, final List<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
