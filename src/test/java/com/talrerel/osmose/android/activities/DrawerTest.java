/*
 * Tests the navigation drawer against a catalogue that is edited before each test, with Salon
 * searchable by name and projects turned on. The first test signs a user in through UserRun, sorts
 * the drawer's items, and for each position opens the drawer with the toolbar toggle through
 * openTheDrawer. It checks the row's title, taps it, and confirms either the activity class from
 * the screens map or the intent action from the others map, then comes back to home. The second
 * test downloads the catalogue itself, sets the search filter on HomeActivity, and checks that
 * CatalogActivity lists only searchable catalogues and opens the chosen one on its search.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.activities.presenters.CatalogPresenter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.navigation2.NavigationItem.NavigationItemType;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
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

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class DrawerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture fixture;

    /** The stand-in's catalogue, "Salon" searchable by name, with the projects shown. */
    @Before
    public void searchAndProjects() throws Exception {
        // Only the files are edited here. Each test decides whether to download the catalogue or
        // to run the app on fixture.data.
        fixture = new CatalogueFixture(folder.newFolder("server"));
        fixture.edit("catalogs.json", json -> json.replace("\"primary_category_id\": 10}",
            "\"primary_category_id\": 10, \"name_search_enabled\": true}"));
        // Sets projects on the version with id 1. The projects row appears only if this text
        // matches.
        fixture.edit("version.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"projects\": true,"));
    }

    @After
    public void stopServer() {
        fixture.stop();
    }

    /**
     * From the launcher, as a user taps: the toolbar's toggle opens the drawer, and each of its rows,
     * titled in words, opens its screen (or asks the app that opens a file or a web page).
     */
    @Test
    public void theToggleOpensTheDrawerAndEachRowItsScreen() throws Exception {
        // Row types that open one of the app's activities. CATALOG and SEARCH both land on
        // CatalogActivity.
        final Map<NavigationItemType, Class<? extends Activity>> screens = new EnumMap<>(NavigationItemType.class);
        screens.put(NavigationItemType.HOME, HomeActivity.class);
        screens.put(NavigationItemType.CART, CartActivity.class);
        screens.put(NavigationItemType.CATALOG, CatalogActivity.class);
        screens.put(NavigationItemType.SEARCH, CatalogActivity.class);
        screens.put(NavigationItemType.PROJECTS, ProjectsActivity.class);
        screens.put(NavigationItemType.BOOKMARKS, BookmarksActivity.class);
        screens.put(NavigationItemType.SETTINGS, SettingsActivity.class);
        // Row types that hand off to another app, keyed to the intent action expected.
        final Map<NavigationItemType, String> others = new EnumMap<>(NavigationItemType.class);
        others.put(NavigationItemType.PROJECT_IMPORT, Intent.ACTION_GET_CONTENT);
        others.put(NavigationItemType.WEB_LINK, Intent.ACTION_VIEW);

        // A first start (the core's storage outlives a test in this JVM), by a user who turned the help off
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
        AppPreferences.setHelpEnabled(false);
        final UserRun run = new UserRun(fixture.data);
        try {
            run.launch();
            final HomeActivity home = (HomeActivity) run.login();
            final List<NavigationItem> items = NavigationItem.loadItems(home);
            // Sorted so that index i matches the drawer's adapter position that openTheDrawer
            // reads.
            Collections.sort(items);
            // Search is listed because Salon was made searchable.
            assertTrue(items.contains(NavigationItem.forType(NavigationItemType.SEARCH)));
            for (int i = 0; i < items.size(); i++) {
                final NavigationItemType type = items.get(i).type;
                final TextView row = openTheDrawer(run, home, i);
                assertEquals(home.getString(items.get(i).titleRes), row.getText().toString());
                // A '%' would mean a format placeholder left unfilled in the title.
                assertFalse(row.getText().toString(), row.getText().toString().contains("%"));
                run.tap(row);
                if (screens.containsKey(type)) {
                    // Each message carries the row's type name, so a failure names the row.
                    assertEquals(type.name(), screens.get(type), run.top().getClass());
                    assertTrue(type.name(), run.top() != home);
                    // Every opened screen shows its title in activity_catalog_host_title, and it
                    // must not be empty.
                    final String title = ((TextView) run.top().findViewById(R.id.activity_catalog_host_title)).getText().toString();
                    assertFalse(type.name(), title.isEmpty() || title.contains("%"));
                    run.back();
                } else {
                    // The intent most recently sent outside the app is the one this row started.
                    final Intent started = run.othersStarted.get(run.othersStarted.size() - 1);
                    assertEquals(others.get(type), started.getAction());
                    // The website's row opens the company's site
                    assertTrue(type != NavigationItemType.WEB_LINK || home.getString(R.string.website).equals(started.getDataString()));
                }
                // Home must be on top again before the next row, whether back returned from a
                // screen or the row handed off to another app.
                assertEquals(home, run.top());
            }
        } finally {
            run.stop();
        }
    }

    /** The drawer's search lists the catalogues that can be searched; the one chosen opens on its search. */
    @Test
    public void theDrawersSearchOpensOnTheSearchableCatalogues() throws Exception {
        // This test builds activities directly, so the catalogue is cached here.
        fixture.download();
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(from)).setup().get();
        idle();
        // Setting the search filter starts CatalogActivity from home. The intent is read from the
        // application's shadow.
        home.setFilter(NavigationItem.forType(NavigationItemType.SEARCH));
        final CatalogActivity search = Robolectric.buildActivity(CatalogActivity.class,
            shadowOf(fixture.app).getNextStartedActivity()).setup().get();
        idle();
        final CatalogPresenter presenter = (CatalogPresenter) search.getScreen(ScreenDestination.CATALOG_IN_ACTIVITY);
        assertEquals(DisplayMode.CATALOGS_FOR_SEARCH, presenter.getSearchFactory().navigationFragment.top().displayMode);
        // Polls until the searchable catalogue is listed.
        CatalogueFixture.runUntil(() -> UserRun.texts().contains("Salon"));
        // Chambre lacks name search, so it is left out of the list.
        assertFalse(UserRun.texts().contains("Chambre"));

        final Catalog salon = DataLayerFactory.catalogs().getCatalogById(1);
        // Choosing a catalogue pushes a search display for it onto the stack.
        presenter.showCatalog(salon);
        idle();
        assertEquals(DisplayMode.SEARCH_RESULTS, presenter.getSearchFactory().navigationFragment.top().displayMode);
        assertEquals(salon, presenter.getSearchFactory().navigationFragment.top().catalog);
    }

    /** Opens the drawer with the toolbar's toggle, as the screen draws its frames; its row at that position. */
    private static TextView openTheDrawer(final UserRun run, final HomeActivity home, final int position) throws Exception {
        // The drawer layout inside home.
        final DrawerLayout drawer = home.findViewById(R.id.activity_catalog_host_drawer_layout);
        // Closed from the row tapped last, and the screen under it drawn again
        run.waitFor(() -> {
            // Each poll draws a frame, so the closing animation advances.
            UserRun.frame();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        // One more frame, so the toolbar under the drawer is drawn before it is tapped.
        UserRun.frame();
        final Toolbar toolbar = home.findViewById(R.id.activity_catalog_host_toolbar);
        // The toggle is the ImageButton directly inside the toolbar.
        run.tap(run.find(v -> v instanceof ImageButton && v.getParent() == toolbar));
        // Draws frames until the drawer is fully open, not just visible.
        run.waitFor(() -> {
            UserRun.frame();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        final RecyclerView rows = home.findViewById(R.id.activity_catalog_host_drawer);
        // Scrolls so the row at this position is bound. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        rows.scrollToPosition(position);
        run.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_drawer_title);
    }
}
