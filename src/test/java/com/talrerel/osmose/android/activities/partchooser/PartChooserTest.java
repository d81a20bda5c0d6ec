/*
 * Robolectric tests that put the chooser container into a catalogue host and check its tabs, item
 * grid, prices and search against a project being configured. Before each test, open() fills the
 * cache with the test catalogue plus a Lund furniture, makes Oslo the current configuration and
 * builds the host. Each test then adds the container and calls settle() or runUntil so the main
 * looper and background counts can finish. Rows are read only after the recycler has been measured
 * and laid out by hand. Assertions read back the project's Oslo configuration, its prices and the
 * theme controller's state.
 */
package com.talrerel.osmose.android.activities.partchooser;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.presenters.ChooserController;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.PartChooserScreen;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.storage.StorageProvider;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The part chooser added to a catalogue host the way the visualisation adds it: the container with
 * its tabs, the tab content and the item grid, driven by the chooser presenters over the project
 * being configured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class PartChooserTest {

    /** A catalogue host whose content takes the chooser, as the visualisation's toolbox does. */
    public static class Host extends CatalogActivityHost {
    }

    /**
     * The pricing service cast to its presenter type; open() restores it from an empty map before
     * any configuration is added.
     */
    private ProjectPresenter project;
    /**
     * Read back from the project after adding it, so a theme chosen in the chooser shows up in
     * this configuration's theme and prices.
     */
    private Configuration oslo;
    private Host activity;

    /** The test catalogue in the cache, with every price shown and work run at once. */
    public static void openCatalogue() throws Exception {
        // Opened first: the settings and app fixtures are installed next, and the catalogue rows
        // are written last into StorageProvider.instance.cacheDatabase.
        new LocalDatabaseFixture().open();
        // AppSettings is implemented by a dynamic proxy that answers by method name. The price
        // configuration is PhotoRequirement.ALL, and the scheduler is the trampoline one, which
        // runs work on the calling thread.
        final AppSettings settings = (AppSettings) Proxy.newProxyInstance(
                AppSettings.class.getClassLoader(), new Class<?>[] {AppSettings.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPriceConfig":
                            return PhotoRequirement.ALL;
                        case "getScheduler":
                            return Schedulers.trampoline();
                        default:
                            // A proxy that returns null for a primitive return type throws on
                            // unboxing, so methods returning boolean answer false; every other
                            // method answers null.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        AppFixtures.init(new ModelFixtures.TestModelApp(), Model.files(), settings);
        PlainModelApp.install();
        CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
    }

    @Before
    public void open() throws Exception {
        openCatalogue();
        // Lund, whose seat takes a cushion.
        sync(CacheDatabase.CacheType.ACCESSORIES, row("id", 50L, "name", "Cushion", "price", 19.9, "ecotax", 0.2,
                "catalog_id", 7L, "reference", "CU-1", "position", 1L));
        // The frame Lund refers to through structure_id 60; like the cushion, it is in catalogue
        // 7.
        sync(CacheDatabase.CacheType.STRUCTURES, row("id", 60L, "name", "Lund frame", "catalog_id", 7L,
                "reference", "LU-F", "surface", 2.0));
        // Lund links accessory 50 at location "seat" with is_default false, and its categories
        // list holds the single value 2.
        sync(CacheDatabase.CacheType.FURNITURES,
                row("id", 12L, "name", "Lund", "reference", "LU-1", "price", 299.0, "ecotax", 3.0,
                        "position", 3L, "dressing_id", 3L, "structure_id", 60L, "categories", Lists.newArrayList(new BigDecimal(2)),
                        "accessory_links", Lists.newArrayList(
                                row("id", 91L, "furniture_id", 12L, "accessory_id", 50L, "location_id", "seat",
                                        "is_default", false))));
        project = (ProjectPresenter) AppController.getPricingService();
        // Restored from an empty map before Oslo is added.
        project.restoreState(new HashMap<>());
        // Oslo is the furniture being configured: the project keeps a copy of it.
        final long id = project.state.currentState.project.addConfiguration(
                DataLayerFactory.configurations().loadConfiguration(10L, Optional.<ParametricInformation>absent()));
        // Listing the id in configurationIds makes Oslo the configuration the chooser works on.
        project.state.currentState.configurationIds.add(id);
        oslo = project.state.currentState.getConfiguration(id).get();
        // The visualisation is on screen.
        project.resume();
        // setup() takes the host through create, start and resume, so its fragment manager can
        // commit the chooser at once.
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Late counts and refreshes are run before the next test starts. */
    @After
    public void close() {
        settle();
    }

    /** Runs the rows through the synchronisation of a server refresh of the table. */
    @SafeVarargs
    private static void sync(final CacheDatabase.CacheType table, final Map<String, Object>... rows) {
        final List<MapParameters> parameters = Lists.newArrayList();
        for (final Map<String, Object> row : rows) {
            parameters.add(new MapParameters(row, true));
        }
        final CacheDatabase cache = StorageProvider.instance.cacheDatabase;
        // The rows go in as the first stream with an empty second stream. blockingAwait returns
        // only once the write has completed, so the rows exist before open() loads configurations.
        cache.synchronize(Flowable.fromIterable(parameters), Flowable.empty(), cache.getCache(table),
                false, false, false).blockingAwait();
    }

    /**
     * Builds a map from alternating keys and values: row("id", 12L, "name", "Lund") gives {id=12,
     * name=Lund}. Keys must be strings. An odd count throws ArrayIndexOutOfBoundsException when
     * the last key has no value, and a repeated key keeps its last value.
     */
    private static Map<String, Object> row(final Object... keysAndValues) {
        final Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** Shows the chooser as the visualisation's theme button does, then lets it load. */
    private Fragment openThemes() {
        // The tag is the one the tests later pass to findFragmentByTag to get the container back.
        final Fragment container = ChooserContainerFragment.newDefaultInstance();
        // commitNow adds the fragment synchronously, so its views exist when settle() runs.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_catalog_host_content, container, "PartChooserFragmentTag")
                .commitNow();
        settle();
        return container;
    }

    /** Runs the main looper, the delayed refreshes and the background counts until all is done. */
    private static void settle() {
        // Twenty rounds, each idling the main looper for one second of looper time so due and
        // delayed tasks run, then sleeping 20 ms so io threads can post their results. In all that
        // is 20 s of looper time and at least 400 ms of wall time.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                // Rethrown unchecked, so callers of settle() need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the search button shows that count: the counts run on io threads. */
    private void counts(final TextView apply, final int count) throws InterruptedException {
        // The expected label is the apply text, a space and the count in brackets, so a count of 2
        // ends in " (2)".
        final String text = activity.getString(R.string.visualization_chooser_search_apply) + " (" + count + ")";
        // Polled rather than read once, since the label changes only when an io thread's count
        // arrives.
        runUntil(() -> text.equals(apply.getText().toString()));
    }

    private RecyclerView grid() {
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.fragment_part_chooser_recycler);
        assertNotNull(grid);
        // Robolectric does not lay views out on its own, so the grid is measured and laid out at
        // an exact 1080 by 1920. Without this the RecyclerView has no child rows for rowOf to
        // scan.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /**
     * Matches rows by the theme row's title view.
     */
    private static View rowOf(final RecyclerView grid, final String name) {
        return rowOf(grid, R.id.item_theme_chooser_title, name);
    }

    private static View rowOf(final RecyclerView grid, final int titleId, final String name) {
        // Only attached children are scanned, so a row laid out beyond the 1920-pixel height is
        // not found. Children without the title view are skipped by the null check.
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View row = grid.getChildAt(i);
            final TextView title = (TextView) row.findViewById(titleId);
            if (title != null && name.equals(title.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + name);
    }

    @Test
    public void theThemesTabListsWhatFitsWithPricesAndAChoiceChangesTheConfigurationAndItsPrice() throws Exception {
        openThemes();
        // Oak and Walnut fit Oslo's dressing; Linen belongs to another one. A footer follows.
        runUntil(() -> grid().getAdapter().getItemCount() == 3);
        final RecyclerView grid = grid();
        final View walnut = rowOf(grid, "Walnut");
        assertEquals(View.VISIBLE, walnut.findViewById(R.id.item_theme_chooser_price).getVisibility());
        assertEquals(View.GONE, rowOf(grid, "Oak").findViewById(R.id.item_theme_chooser_price).getVisibility());

        // The total is taken before the click so that the change Walnut makes can be measured.
        final BigDecimal before = oslo.prices().total();
        walnut.performClick();
        // settle lets the click reach Oslo's theme and prices before they are read.
        settle();

        assertEquals("Walnut", oslo.themeInstance().theme().get().name());
        // compareTo is used rather than equals, so a total such as 320.00 still matches 300 plus
        // 20 despite its different scale. Walnut is expected to add exactly 20.
        assertEquals(0, before.add(new BigDecimal("20")).compareTo(oslo.prices().total()));
    }

    @Test
    public void theAccessoriesTabListsWhatFitsThePickedPointWithItsPrice() throws Exception {
        // Lund is the furniture being configured; a tap on its seat, as the visualisation reports it.
        final long id = project.state.currentState.project.addConfiguration(
                DataLayerFactory.configurations().loadConfiguration(12L, Optional.<ParametricInformation>absent()));
        // Oslo is dropped from configurationIds, so Lund is the only current configuration.
        project.state.currentState.configurationIds.clear();
        project.state.currentState.configurationIds.add(id);
        final Configuration lund = project.state.currentState.getConfiguration(id).get();
        // The POI's first list holds "seat", the location_id of Lund's link to the cushion, and
        // its instance id is Lund's, tying the tap to this configuration.
        final PoiPicker.PoiInfo seat = new PoiPicker.PoiInfo(Lists.newArrayList("seat"), Lists.newArrayList("Seat"), "Seat",
                -1L, lund.instanceId(), null, false, null, null, PoiPicker.PoiRenderMode.POI_CLASSIC);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_catalog_host_content, ChooserContainerFragment.newInstance(lund, seat), "PartChooserFragmentTag")
                .commitNow();
        settle();

        // Lund takes accessories and shades: both tab buttons show, accessories first.
        // The section list is skipped: the cushion is listed right away, under its slot.
        runUntil(() -> activity.findViewById(R.id.fragment_part_chooser_accessory_btn).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.fragment_part_chooser_shade_btn).getVisibility() == View.VISIBLE
                && grid().getAdapter().getItemCount() == 2);
        // Accessory rows carry the part chooser title id, not the theme one, hence the
        // three-argument rowOf.
        final View cushion = rowOf(grid(), R.id.item_part_chooser_title, "Cushion");
        assertEquals(View.VISIBLE, cushion.findViewById(R.id.item_part_chooser_price).getVisibility());
    }

    @Test
    public void theSearchButtonCountsTheThemesFound() throws Exception {
        openThemes();
        final ChooserController themes = (ChooserController) activity.getScreen(ActivityScreen.ScreenDestination.CHOOSER_THEMES);
        // The theme group always offers the search.
        assertTrue(themes.getState().filters.searchEnabled);
        final TextView apply = (TextView) activity.findViewById(R.id.fragment_part_chooser_search_apply);
        // The search button closes the bottom bar.
        final android.view.ViewGroup bottom =
                (android.view.ViewGroup) activity.findViewById(R.id.fragment_part_chooser_content_bottom_buttons);
        // The search button is taken to be the last child of the bottom button bar.
        bottom.getChildAt(bottom.getChildCount() - 1).performClick();
        settle();
        assertTrue(themes.getState().filters.searchOpen);
        // Two is the number of themes that fit Oslo: Oak and Walnut.
        counts(apply, 2);
    }

    @Test
    public void theChosenThemeIsTheSelectionAndChoosingItAgainChangesNothing() {
        openThemes();
        final ChooserController themes = (ChooserController) activity.getScreen(ActivityScreen.ScreenDestination.CHOOSER_THEMES);
        // No theme is chosen yet.
        assertTrue(themes.getItems().isEmpty());

        // Theme 31, looked up for Oslo, is the Walnut theme, wrapped at position 0.
        final PartChooserItem walnut = new PartChooserItem(0, DataLayerFactory.dressingThemes().findTheme(31L, oslo).get());
        themes.onPartChosen(walnut);
        assertEquals(walnut, themes.getItems().get(0));

        final BigDecimal price = oslo.prices().total();
        // The same item is chosen a second time. The total is then checked with equals, so even
        // its scale must stay the same.
        themes.onPartChosen(walnut);
        assertEquals("Walnut", oslo.themeInstance().theme().get().name());
        assertEquals(price, oslo.prices().total());
    }

    @Test
    public void aTickedTagNarrowsTheThemeSearchAndItsCount() throws Exception {
        openThemes();
        final ChooserController themes = (ChooserController) activity.getScreen(ActivityScreen.ScreenDestination.CHOOSER_THEMES);
        final ChooserContainerFragment container = (ChooserContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PartChooserFragmentTag");
        // The first page of the container's pager, refreshed through dismiss() after its search
        // items are replaced.
        final PartChooserFragment tab = (PartChooserFragment) container.pagerAdapter.getItem(0);
        // The theme search offers one tag: the list shows it once the tab is refreshed.
        final SearchItemBasic fabric = new SearchItemBasic(new ServerTag(80L, "Fabric", oslo.furniture().catalog(), 1), 1);
        // The search items are replaced directly in the controller state; the list shows them only
        // after dismiss() and settle().
        themes.getState().searchItems = Lists.<SearchItem>newArrayList(fabric);
        tab.dismiss();
        settle();
        final RecyclerView search = (RecyclerView) activity.findViewById(R.id.fragment_part_chooser_search_recycler);
        // Laid out by hand like grid(), so the search rows exist for rowOf.
        search.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        search.layout(0, 0, 1080, 1920);

        rowOf(search, R.id.item_part_chooser_search_title, "Fabric").performClick();
        settle();

        assertTrue(fabric.isSelected());
        // selectedTagIds is a list of tag-id groups; ticking Fabric gives one group holding 80.
        assertEquals(java.util.Collections.singletonList(Lists.newArrayList(80L)), themes.getState().valueFilter.get().selectedTagIds());
        // No theme carries the tag.
        counts((TextView) activity.findViewById(R.id.fragment_part_chooser_search_apply), 0);
    }

    @Test
    public void aTypedNameNarrowsTheThemeSearchAndItsCount() throws Exception {
        openThemes();
        final ChooserController themes = (ChooserController) activity.getScreen(ActivityScreen.ScreenDestination.CHOOSER_THEMES);
        final ChooserContainerFragment container = (ChooserContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PartChooserFragmentTag");
        final PartChooserFragment tab = (PartChooserFragment) container.pagerAdapter.getItem(0);
        final SearchItemString name = new SearchItemString("Name", 1);
        themes.getState().searchItems = Lists.<SearchItem>newArrayList(name);
        tab.dismiss();
        settle();
        final RecyclerView search = (RecyclerView) activity.findViewById(R.id.fragment_part_chooser_search_recycler);
        search.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        search.layout(0, 0, 1080, 1920);

        // The input is looked up inside the laid-out search list, in the row of the name item.
        final TextView input = (TextView) search.findViewById(R.id.item_part_chooser_search_input);
        final TextView apply = (TextView) activity.findViewById(R.id.fragment_part_chooser_search_apply);
        // A name that no theme has counts none; clearing it counts them all again.
        input.setText("Zebra");
        settle();
        assertEquals(Optional.of("Zebra"), themes.getState().valueFilter.get().currentSearchString());
        counts(apply, 0);
        // Clearing the text removes the name filter, so the count goes back to both themes.
        input.setText("");
        settle();
        counts(apply, 2);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRequestForConfigurationsThatAreGoneIsRefused() {
        // No chooser is added here: the themes screen is taken from the host and handed a shade
        // request.
        final PartChooserScreen themes = (PartChooserScreen) activity.getScreen(ActivityScreen.ScreenDestination.CHOOSER_THEMES);
        final com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ShadeRequest request =
                AppController.getPricingService().getConfigurationRepository().getShades();
        // The first accessory id becomes 999, which no row written in open() carries, since the
        // only accessory is 50. setCategory must throw IllegalArgumentException for the test to
        // pass.
        request.request.accessoryIds.set(0, 999L);
        themes.setCategory(request.request);
    }

    @Test
    public void backClosesAnOpenSearchBeforeLeavingTheSectionList() {
        openThemes();
        final ChooserController themes = (ChooserController) activity.getScreen(ActivityScreen.ScreenDestination.CHOOSER_THEMES);
        final PartChooserFragment tab = (PartChooserFragment) ((ChooserContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PartChooserFragmentTag")).pagerAdapter.getItem(0);
        // Opens the search directly on the tab, leaving the bottom-bar click out.
        tab.setSearchOpen(true, false);
        assertTrue(themes.getState().filters.searchOpen);
        // isSelected must return true and also leave the search closed, as the next assertion
        // requires, so these two checks depend on this order.
        assertTrue(tab.isSelected());
        assertFalse(themes.getState().filters.searchOpen);
    }
}
