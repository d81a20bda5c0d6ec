/*
 * Renders the part chooser's adapters in a RecyclerView laid out at 1080 by 1920 and reads the
 * rows back by position or by title. Setup opens the catalogue, restores the pricing presenter's
 * state, loads configuration 10 and adds it to the current project, then attaches a plain fragment
 * to a resumed activity. The theme test changes loading state on that presenter and then only
 * notifies and lays out the adapter again, so what the rows show comes from that shared state.
 * Other tests cover part names and prices, taps reaching listeners, and section titles.
 */
package com.talrerel.osmose.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.partchooser.PartChooserTest;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.server.Theme;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The part chooser's lists: the section list and the grid of parts and themes, with their prices
 * and loading state.
 */
@RunWith(RobolectricTestRunner.class)
public class PartChooserAdaptersTest {

    private ProjectPresenter project;
    private Configuration oslo;
    private Fragment fragment;
    private RecyclerView recycler;

    @Before
    public void open() throws Exception {
        // The catalogue is opened before the presenter and configuration are looked up.
        PartChooserTest.openCatalogue();
        // The pricing service must be a ProjectPresenter; the cast fails otherwise.
        project = (ProjectPresenter) AppController.getPricingService();
        // State is restored from an empty map before the configuration is added to its current
        // project.
        project.restoreState(new HashMap<>());
        // Configuration 10 is loaded without parametric information; the themes and parts below
        // are resolved against it.
        oslo = DataLayerFactory.configurations().loadConfiguration(10L, Optional.<ParametricInformation>absent());
        project.state.currentState.project.addConfiguration(oslo);

        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        // The fragment is attached so adapters built on it can read resources, and the tests can
        // call getString on it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "list").commitNow();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
    }

    private void show(final RecyclerView.Adapter adapter) {
        recycler.setAdapter(adapter);
        layout();
    }

    /**
     * Idling first runs posted adapter updates; an exact measure and layout then binds the rows,
     * and idling again runs whatever binding posted.
     */
    private void layout() {
        ShadowLooper.idleMainLooper();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private View row(final int position) {
        // Only laid-out positions have a holder; for any other position this throws a
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown row whose view of the given id reads the given text. */
    private View row(final int id, final String title) {
        // Scans the attached children rather than adapter positions, so the row order does not
        // matter, and the first matching row wins.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            final View row = recycler.getChildAt(i);
            final View titleView = row.findViewById(id);
            if (titleView instanceof TextView && title.equals(((TextView) titleView).getText().toString())) {
                return row;
            }
        }
        // Fails the test with the missing title when no shown row matches.
        throw new AssertionError("No row " + title);
    }

    private static String text(final View row, final int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Theme theme(final long id) {
        // Optional.get throws if the theme is not found for this configuration.
        return DataLayerFactory.dressingThemes().findTheme(id, oslo).get();
    }

    @Test
    public void themesShowTheirPriceAndTheirDownloadState() {
        final PartChooserAdapter2 adapter = new PartChooserAdapter2(fragment, oslo);
        final PartChooserItem walnut = new PartChooserItem(0, theme(31L));
        final List<TypedItem<PartChooserItem, ?>> items = new ArrayList<>();
        // The raw casts let both items go into one list of TypedItem.
        items.add((TypedItem) adapter.newItem(walnut, Optional.<PartChooserAdapter2.HeaderItem>absent()));
        items.add((TypedItem) adapter.newItem(new PartChooserItem(0, theme(30L)), Optional.<PartChooserAdapter2.HeaderItem>absent()));
        adapter.updateItems((List) items);
        show(adapter);

        // Only Walnut has a price to show.
        assertEquals(2, adapter.getItemCount());
        assertEquals(View.GONE, row(R.id.item_theme_chooser_title, "Oak").findViewById(R.id.item_theme_chooser_price).getVisibility());
        // The expected text comes from the configuration's own theme price formatter, so no
        // currency format is written into the test.
        assertEquals(oslo.prices().themes().priceAsStringForList(theme(31L)),
                text(row(R.id.item_theme_chooser_title, "Walnut"), R.id.item_theme_chooser_price));

        // Walnut starts downloading, then loads in 3D, then is done.
        project.state.onElementAction(SceneController.PartAction.WILL_LOAD_FROM_CACHE, oslo, Optional.of(walnut));
        // After the state change the adapter is notified and laid out by hand before the row is
        // read.
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(View.VISIBLE, row(R.id.item_theme_chooser_title, "Walnut").findViewById(R.id.item_chooser_loading).getVisibility());
        assertEquals(fragment.getString(R.string.visualization_chooser_loading_download),
                text(row(R.id.item_theme_chooser_title, "Walnut"), R.id.item_chooser_loading_text));

        project.state.onElementAction(SceneController.PartAction.WILL_ADD_IN_3D, oslo, Optional.of(walnut));
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(fragment.getString(R.string.visualization_chooser_loading_3d),
                text(row(R.id.item_theme_chooser_title, "Walnut"), R.id.item_chooser_loading_text));

        project.state.onElementAction(SceneController.PartAction.ADDED, oslo, Optional.of(walnut));
        adapter.notifyDataSetChanged();
        layout();
        // The looper clock moves one second ahead so tasks posted with a delay up to then run
        // before the banner is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, row(R.id.item_theme_chooser_title, "Walnut").findViewById(R.id.item_chooser_loading).getVisibility());
    }

    @Test
    public void partsShowTheirNameAndPriceAndAFreePartShowsNone() {
        final PartChooserAdapter2 adapter = new PartChooserAdapter2(fragment, oslo);
        // A priced accessory; the free one below has every price at zero.
        final com.talrerel.osmose.core.model.objects.server.Accessory cushion = ModelFixtures.accessory(50L, 1L, "19.90", "0.20");
        final com.talrerel.osmose.core.model.objects.server.Accessory free = ModelFixtures.accessory(51L, 2L, "0", "0");
        // Both accessories are linked to the configuration whose catalogue formats their prices.
        cushion.linkTo(oslo);
        free.linkTo(oslo);
        adapter.updateItems(Lists.newArrayList(
                adapter.newItem(new PartChooserItem(1, cushion), Optional.<PartChooserAdapter2.HeaderItem>absent()),
                adapter.newItem(new PartChooserItem(2, free), Optional.<PartChooserAdapter2.HeaderItem>absent())));
        show(adapter);

        // The fixture names each accessory after its id.
        assertEquals("Cushion 50", text(row(0), R.id.item_part_chooser_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_part_chooser_price).getVisibility());
        // Expected text uses the same formatter with the catalogue, so it matches whatever the
        // catalogue's currency format is.
        assertEquals(com.talrerel.osmose.android.util.TextUtils2.formatPrice(oslo.furniture().catalog(), cushion.price()),
                text(row(0), R.id.item_part_chooser_price));
        assertEquals("Cushion 51", text(row(1), R.id.item_part_chooser_title));
        // A zero-priced part hides its price view instead of showing a zero amount.
        assertEquals(View.GONE, row(1).findViewById(R.id.item_part_chooser_price).getVisibility());
    }

    @Test
    public void aTappedPartOrThemeReachesTheListenersAndTheFooterDoesNot() {
        final PartChooserAdapter2 adapter = new PartChooserAdapter2(fragment, oslo);
        final List<PartChooserItem> chosen = new ArrayList<>();
        adapter.listeners.add(chosen::add);
        final PartChooserItem walnut = new PartChooserItem(0, theme(31L));
        adapter.updateItems(Lists.newArrayList(
                adapter.newItem(walnut, Optional.<PartChooserAdapter2.HeaderItem>absent()),
                adapter.new ChooserItem(true, 40)));
        show(adapter);

        row(0).performClick();
        // Tapping the footer adds nothing, so the list holds only the theme.
        row(1).performClick();
        assertEquals(Collections.singletonList(walnut), chosen);
    }

    @Test
    public void theSectionListShowsEachSectionAndATapOpensIt() {
        final PartChooserAdapter adapter = new PartChooserAdapter(fragment, oslo);
        final List<ConfigurationRepository.ChooserEntry> opened = new ArrayList<>();
        adapter.listeners.add(opened::add);
        // A section whose title item reads "Cushions" and which has no parts.
        final ConfigurationRepository.ChooserEntry cushions = new ConfigurationRepository.ChooserEntry(
                Optional.<ConfigurationRepository.PartSelection>absent(), Optional.of(new PartChooserItem(1, "Cushions")),
                Collections.<PartChooserItem>emptyList());
        // A section with neither selection nor title item.
        final ConfigurationRepository.ChooserEntry untitled = new ConfigurationRepository.ChooserEntry(
                Optional.<ConfigurationRepository.PartSelection>absent(), Optional.<PartChooserItem>absent(),
                Collections.<PartChooserItem>emptyList());
        adapter.updateItems(Lists.newArrayList((TypedItem) adapter.new PartChooserSectionItem(cushions),
                adapter.new PartChooserSectionItem(untitled)));
        show(adapter);

        final List<String> titles = new ArrayList<>();
        // Both rows fit on screen, so every adapter position has a holder.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(text(row(i), R.id.item_part_chooser_title));
        }
        assertTrue(titles.contains("Cushions"));
        // A section without an item gets a blank title.
        assertTrue(titles.contains(""));
        // Nothing is opened before a tap, so the listener only fires on click.
        assertFalse(opened.contains(cushions));

        // The row is found by its title because the test does not rely on section order.
        row(titles.indexOf("Cushions")).performClick();
        assertEquals(Collections.singletonList(cushions), opened);
    }
}
