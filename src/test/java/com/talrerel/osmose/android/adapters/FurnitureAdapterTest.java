/*
 * Robolectric tests of the furniture and catalogue cells. Each test builds its grid in a fresh
 * activity, with a fragment attached for the adapter. Before each test, the catalogue fixture is
 * edited to show datasheets and prices and to give the sofa a structure, then downloaded. Clicks
 * in the cells are recorded as text in calls, by a Recorder or a catalogue listener, and compared
 * as a string. The adapter's report sink collects into reports, which the full-cell test expects
 * to stay empty.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.util.PhotoStyle;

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
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The furniture and catalogue cells, in a grid of a fragment as the catalogue screens show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class FurnitureAdapterTest {

    /**
     * Gives each test a fresh server directory for the fixture.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;
    /**
     * Shared by Recorder and the catalogue listener; each entry is an action word followed by a
     * name.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<ReportBuilder.Report> reports = new ArrayList<>();

    /** The catalogue with datasheets and prices shown, and a 3D structure for the sofa. */
    @Before
    public void download() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // Sets the datasheet flag on catalogue 1 by text replacement; the replace needs the exact
        // "{\"id\": 1," text to change anything.
        catalogue.edit("catalogs.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"datasheet\": true,"));
        // Furniture 100, the sofa, gets structure 7, which the structures file below defines.
        catalogue.edit("furnitures.json", json -> json.replace("{\"id\": 100,", "{\"id\": 100, \"structure_id\": 7,"));
        // Company 1 gets display_price, which the first test relies on to see a visible price.
        catalogue.edit("companies.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"display_price\": true,"));
        catalogue.write("structures.json", "[{\"id\": 7, \"name\": \"Sofa\", \"price\": 0, \"catalog_id\": 1}]");
        catalogue.download();
    }

    @After
    public void stopServer() {
        catalogue.stop();
    }

    @Test
    public void furnitureCellsShowNamePriceAndPhotoAndTheirButtonsReachTheListeners() throws Exception {
        final Furniture sofa = CatalogueFixture.furniture(100);
        final RecyclerView grid = grid();
        // The last argument false gives full cells with buttons; the next test passes true for
        // compact cells without them.
        final FurnitureAdapter adapter = new FurnitureAdapter(host(grid), reports::add, sofa.catalog(), PhotoStyle.CENTER_CROP, false);
        adapter.addExpandListener(new Recorder());
        // Two columns, so both pieces of furniture can be laid out side by side.
        RecyclerUtils.createGrid(grid, adapter).setSpanCount(2).build();
        adapter.updateItems(Lists.newArrayList(adapter.createItem(sofa), adapter.createItem(CatalogueFixture.furniture(101))));
        // Waits until the second cell has a holder, which means both cells are bound.
        runUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);

        final View cell = cellNamed(grid, "Canapé Lina");
        final TextView price = cell.findViewById(R.id.item_furniture_price);
        assertEquals(View.VISIBLE, price.getVisibility());
        // The price with its eco-tax, in the catalogue's currency
        assertEquals("905.5 EUR", price.getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.item_furniture_background)).getDrawable());
        assertNotNull(cellNamed(grid, "Fauteuil Mia"));

        cell.findViewById(R.id.item_furniture_add_to_cart).performClick();
        cell.findViewById(R.id.item_furniture_bookmark).performClick();
        cell.findViewById(R.id.item_furniture_visualize).performClick();
        // The three buttons reach the listener in click order, each naming the sofa.
        assertEquals("[cart Canapé Lina, bookmark Canapé Lina, visualize Canapé Lina]", calls.toString());
        // None of these clicks sends anything to the report sink.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void compactCellsHaveNoButtonsAndATapVisualizes() throws Exception {
        final Furniture sofa = CatalogueFixture.furniture(100);
        final RecyclerView grid = grid();
        final FurnitureAdapter adapter = new FurnitureAdapter(host(grid), reports::add, sofa.catalog(), PhotoStyle.CENTER_CROP, true);
        adapter.addExpandListener(new Recorder());
        RecyclerUtils.createGrid(grid, adapter).build();
        adapter.updateItems(Lists.newArrayList(adapter.createItem(sofa)));
        runUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);

        final View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        // A compact cell has no cart button at all, so the lookup gives null.
        assertEquals(null, cell.findViewById(R.id.item_furniture_add_to_cart));
        // In a compact cell, tapping the whole cell visualizes the furniture.
        cell.performClick();
        idle();
        assertEquals("[visualize Canapé Lina]", calls.toString());
    }

    @Test
    public void catalogueCellsShowTheirNameAndATapShowsTheCatalogue() throws Exception {
        // The catalogues come from the downloaded store, not from a hand-made list.
        final List<Catalog> catalogs = DataLayerFactory.catalogs().listCatalogs(false);
        final RecyclerView grid = grid();
        final CatalogAdapter adapter = new CatalogAdapter(host(grid));
        adapter.catalogListeners.add(catalog -> calls.add("catalog " + catalog.getName()));
        RecyclerUtils.createLinear(grid, adapter).build();
        final List<CatalogAdapter.CatalogItem> items = new ArrayList<>();
        for (final Catalog catalog : catalogs) {
            // CatalogItem is an inner class, so each item is created through the adapter instance.
            items.add(adapter.new CatalogItem(catalog));
        }
        adapter.updateItems(items);
        // Waits until position 1 is bound, so the list holds at least two catalogues.
        runUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);

        final View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        final String name = ((TextView) cell.findViewById(R.id.item_catalog_name)).getText().toString();
        // Either name is accepted because this test does not fix the order of the catalogues.
        assertTrue(name, name.equals("Salon") || name.equals("Chambre"));
        assertNotNull(((ImageView) cell.findViewById(R.id.item_catalog_background)).getDrawable());
        cell.performClick();
        assertEquals("[catalog " + name + "]", calls.toString());
    }

    /** The laid out furniture cell showing that name. */
    private static View cellNamed(final RecyclerView grid, final String name) {
        // Only the grid's attached child views are searched; a cell without a name view is
        // skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            final TextView text = grid.getChildAt(i).findViewById(R.id.item_furniture_name);
            if (text != null && name.equals(text.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("No cell shows " + name);
    }

    private static RecyclerView grid() {
        // Each call builds a separate activity, and the grid fills its content view.
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        activity.setContentView(grid);
        return grid;
    }

    /** The fragment the adapter loads its photos for. */
    private static Fragment host(final RecyclerView grid) {
        final Fragment fragment = new Fragment();
        ((AppCompatActivity) grid.getContext()).getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        return fragment;
    }

    /**
     * Records each callback it gets as an action word followed by a name; onItemTapped reads the
     * name through the item's value.
     */
    private final class Recorder implements FurnitureAdapter.ItemListener {
        @Override public boolean onFurnitureSelectionChanged(final FurnitureAdapter.FurnitureItem item, final Furniture furniture) {
            calls.add("open " + furniture.name());
            return false;
        }

        @Override public void onCaptureTapped(final FurnitureAdapter.FurnitureItem item, final ServerCapture capture) {
            calls.add("capture " + capture.name());
        }

        @Override public void onFurnitureAddToCartClicked(final FurnitureAdapter.FurnitureItem item, final Furniture furniture) {
            calls.add("cart " + furniture.name());
        }

        @Override public void onFurnitureVisualized(final FurnitureAdapter.FurnitureItem item, final Furniture furniture) {
            calls.add("visualize " + furniture.name());
        }

        @Override public void onFurnitureWebClicked(final FurnitureAdapter.FurnitureItem item, final Furniture furniture) {
            calls.add("web " + furniture.name());
        }

        @Override public void onFurnitureBookmarkClicked(final FurnitureAdapter.FurnitureItem item, final Furniture furniture) {
            calls.add("bookmark " + furniture.name());
        }

        @Override public void onItemTapped(final FurnitureAdapter.FurnitureItem item) {
            calls.add("long " + ((Furniture) item.value).name());
        }
    }
}
