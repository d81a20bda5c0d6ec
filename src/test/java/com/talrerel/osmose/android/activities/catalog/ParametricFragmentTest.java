/*
 * Robolectric tests of the made-to-measure (parametric) screens inside CatalogActivity. Before
 * each test, the served catalogue is edited so catalogue 1 has width, height, depth and door-width
 * ranges and category 11 is a parametric entry point. It is then downloaded, and the activity is
 * opened on that category. Each test types into the cells of the dimensions grid by index, presses
 * validate, and waits with runUntil for the door-count grid or the furniture list. It then checks
 * what the CatalogView stored. One test drives the whole app from the launcher through UserRun
 * instead of the activity opened in setup.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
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

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class ParametricFragmentTest {

    /**
     * Each test gets a fresh folder, so the edits to the served copy never reach another test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set before each test; the teardown stops its server, and the launcher test signs in with its
     * folder.
     */
    private CatalogueFixture catalogue;
    /**
     * Set by open(); every view helper below reads from it, so open() must run before them.
     */
    private CatalogActivity activity;

    /**
     * The living room catalogue made to measure: width 60 to 300 (doors 40 to 100 wide), height 50
     * to 250, depth 30 to 80; the straight sofas category starts the measures.
     */
    @Before
    public void openTheMadeToMeasureCategory() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // Works only if catalogs.json contains the text {"id": 1, because replace leaves the file
        // unchanged when it does not find it, and the ranges would then be missing.
        catalogue.edit("catalogs.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1,"
            + " \"parametric_width_min\": 60, \"parametric_width_max\": 300, \"parametric_width_default\": 120,"
            + " \"parametric_height_min\": 50, \"parametric_height_max\": 250, \"parametric_height_default\": 200,"
            + " \"parametric_depth_min\": 30, \"parametric_depth_max\": 80, \"parametric_depth_default\": 60,"
            + " \"parametric_door_min_width\": 40, \"parametric_door_max_width\": 100,"));
        catalogue.edit("categories.json", json -> json.replace("{\"id\": 11,", "{\"id\": 11, \"is_parametric_entry_point\": true,"));
        // The edits must come before download(), because the server serves the folder as it is
        // when started.
        catalogue.download();

        // As the catalogue presenter opens a parametric category from the home screen
        final Category category = Repositories.categories().findById(11);
        // The catalogue's company is looked up through the category's catalogue, so both belong to
        // catalogue 1.
        final CatalogDisplayState state = CatalogDisplayState.forParametric(
            Repositories.companies().findByCatalog(category.catalog()), category);
        open(state);
    }

    @After
    public void stopServer() {
        catalogue.stop();
    }

    @Test
    public void measuresThenDoorCountShowTheCategoryForThem() throws Exception {
        // The depth keeps its default value
        input(0).setText("200");
        input(1).setText("180");
        validate();

        // 200 wide: from 2 doors (100 wide) to 5 doors (40 wide), 3 proposed
        runUntil(() -> activity.findViewById(R.id.fragment_parametric_itemcount_grid) != null);
        final ViewGroup counts = activity.findViewById(R.id.fragment_parametric_itemcount_grid);
        // The counts run from 2 to 5 inclusive, which gives four buttons; index 1 reads 3 and
        // comes preselected.
        assertEquals(4, counts.getChildCount());
        assertEquals("2", countButton(counts, 0).getText().toString());
        assertEquals("5", countButton(counts, 3).getText().toString());
        assertTrue(countButton(counts, 1).isActivated());

        // Index 2 is the count 4; the activation moves to it, so only one button is activated at a
        // time.
        countButton(counts, 2).performClick();
        assertTrue(countButton(counts, 2).isActivated());
        assertFalse(countButton(counts, 1).isActivated());
        validate();

        // The category opens, listing its furniture for these measures
        runUntil(() -> activity.findViewById(R.id.fragment_furniture_recycler) != null);
        // get() fails the test if nothing was stored. Depth is stored as 0 because the default was
        // kept, and the door count 4 is the button chosen above.
        final ParametricInformation information = catalog().getParametricInformation().get();
        assertEquals(200f, information.width, 0f);
        assertEquals(180f, information.height, 0f);
        assertEquals(0f, information.depth, 0f);
        assertEquals(4, information.doorPanelCount);
    }

    /** From the launcher: the measures, then the door count, start right below the toolbar (no empty band). */
    @Test
    public void theMeasuresThenTheDoorCountStartRightBelowTheToolbar() throws Exception {
        // Reuses this test's already-edited and downloaded folder, so the launcher run sees the
        // same parametric category.
        final UserRun run = CatalogueFixture.signIn(catalogue.data);
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            run.tap("Canapés");
            run.tap("Canapés");
            // Checks the measures step before validate is tapped.
            CatalogueFixture.assertRightBelowTheToolbar(run, run.find(v -> v.getId() == R.id.fragment_parametric_title));
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_parametric_validate));
            // The door-count grid must be reached before the title is checked a second time on
            // that step.
            run.find(v -> v.getId() == R.id.fragment_parametric_itemcount_grid);
            CatalogueFixture.assertRightBelowTheToolbar(run, run.find(v -> v.getId() == R.id.fragment_parametric_title));
        } finally {
            // Stopping in finally ends the launcher run even when an assertion fails.
            run.stop();
        }
    }

    @Test
    public void anEmptyOrOutOfRangeMeasureIsRefused() throws Exception {
        // An empty width and a height one above the maximum of 250.
        input(0).setText("");
        input(1).setText("251");
        validate();

        // Both fields are refused, and the height's error names its limit.
        assertNotNull(layout(0).getError());
        assertTrue(layout(1).getError().toString().contains("250"));
        // Neither the next step nor any stored information may appear while a field is refused.
        assertNull(activity.findViewById(R.id.fragment_parametric_itemcount_grid));
        assertFalse(catalog().getParametricInformation().isPresent());

        // Once corrected, the errors go and the door count follows
        input(0).setText("100");
        input(1).setText("250");
        validate();
        runUntil(() -> activity.findViewById(R.id.fragment_parametric_itemcount_grid) != null);
        assertEquals(100, catalog().getParametricState().getState()
            .getDimension(com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.DimensionKey.WIDTH).get().intValue());
    }

    @Test
    public void aDepthOtherThanTheDefaultIsEnteredAndChecked() throws Exception {
        // Choosing "no" makes the depth editable in cell 3; idle lets the grid show it before
        // typing.
        final RadioGroup depthChoice = activity.findViewById(R.id.fragment_parametric_radiogroup);
        depthChoice.check(R.id.fragment_parametric_radio_no);
        idle();
        // 90 is above the depth maximum of 80, which the error must name.
        input(3).setText("90");
        validate();
        assertTrue(layout(3).getError().toString().contains("80"));

        // 45 lies inside 30–80.
        input(3).setText("45");
        validate();
        runUntil(() -> activity.findViewById(R.id.fragment_parametric_itemcount_grid) != null);
        assertEquals(45, catalog().getParametricState().getState()
            .getDimension(com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.DimensionKey.DEPTH).get().intValue());
    }

    @Test
    public void aFurnitureAddedToTheCartIsMeasuredFirstAndGoesWithItsMeasures() throws Exception {
        // The cart outlives a test in this JVM, so it is emptied before anything is added.
        Repositories.cart().deleteAll().blockingAwait();
        // As the catalogue presenter does for a made-to-measure furniture added to the cart
        final Configuration[] sofa = new Configuration[1];
        // The one-element array lets the callback hand back the configuration of furniture 100;
        // the load finishes later, hence the wait that follows.
        ConfigurationLoader.loadConfiguration(100, Optional.absent(), new DisposableMap(),
            configuration -> sofa[0] = configuration, error -> { throw new AssertionError(error); });
        runUntil(() -> sofa[0] != null);
        final Catalog catalog = sofa[0].furniture().catalog();
        // ADD_TO_CART makes the measures come first, before the configuration goes into the cart.
        final CatalogDisplayState state = CatalogDisplayState.forConfiguration(catalog,
            Repositories.companies().findByCatalog(catalog), sofa[0], CatalogDisplayState.CatalogAction.ADD_TO_CART);
        // Replaces the activity opened in setup with one for this state.
        open(state);

        input(0).setText("150");
        input(1).setText("90");
        validate();
        runUntil(() -> activity.findViewById(R.id.fragment_parametric_itemcount_grid) != null);
        // At the door-count step, the validate button reads as the add-to-cart button.
        final Button validate = activity.findViewById(R.id.fragment_parametric_validate);
        assertEquals(CartResources.getCartString(activity, CartResources.CartMessage.recapAddAndCartButton),
            validate.getText().toString());
        // This second press is the one that adds to the cart.
        validate();

        runUntil(() -> !Repositories.cart().contentAsObservable().toList().blockingGet().isEmpty());
        // The first cart entry must be furniture 100, carrying the measures typed above.
        final Configuration added = Repositories.cart().contentAsObservable().blockingFirst().getConfiguration();
        assertEquals(100, added.furniture().id());
        assertEquals(150f, added.parametricInformation().width, 0f);
        assertEquals(90f, added.parametricInformation().height, 0f);
        // The cart outlives a test in this JVM
        Repositories.cart().deleteAll().blockingAwait();
    }

    /**
     * A plain Activity serves as the caller for createIntent. The first wait lasts until the grid
     * has its four cells (width, height, depth choice, depth). The second lasts until the width
     * field shows its default value.
     */
    private void open(final CatalogDisplayState state) throws Exception {
        final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        activity = Robolectric.buildActivity(CatalogActivity.class, CatalogActivity.createIntent(home, state)).setup().get();
        runUntil(() -> activity.findViewById(R.id.fragment_parametric_dimensions_grid) != null
            && ((ViewGroup) activity.findViewById(R.id.fragment_parametric_dimensions_grid)).getChildCount() == 4);
        // The fields are filled once the grid is laid out
        runUntil(() -> input(0).getText().length() > 0);
    }

    /**
     * The cast fails if the screen registered for CATALOG_IN_ACTIVITY is not a CatalogView.
     */
    private CatalogView catalog() {
        return (CatalogView) activity.getScreen(ScreenDestination.CATALOG_IN_ACTIVITY);
    }

    private void validate() {
        // idle runs only the main-thread work the click posted; results produced on other threads
        // still need runUntil.
        activity.findViewById(R.id.fragment_parametric_validate).performClick();
        idle();
    }

    /** The measure fields in the grid: width, height, the depth choice, then the depth. */
    private EditText input(final int index) {
        return cellOf(index).findViewById(R.id.item_parametric_dimensions_edittext);
    }

    private TextInputLayout layout(final int index) {
        return cellOf(index).findViewById(R.id.item_parametric_dimensions_inputlayout);
    }

    private View cellOf(final int index) {
        // Returns null past the last cell, and the callers then fail on findViewById.
        return ((ViewGroup) activity.findViewById(R.id.fragment_parametric_dimensions_grid)).getChildAt(index);
    }

    private static Button countButton(final ViewGroup counts, final int index) {
        // Each door-count cell wraps its button, so the button is looked up inside the cell at
        // that index.
        return counts.getChildAt(index).findViewById(R.id.item_parametric_itemcount_button);
    }
}
