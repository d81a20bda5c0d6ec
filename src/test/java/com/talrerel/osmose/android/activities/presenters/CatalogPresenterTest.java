/*
 * Robolectric tests of the catalogue presenter as it is built for a screen destination. Four
 * destinations each map to their display mode. A home-primary presenter refuses a configuration
 * view with an IllegalArgumentException whose message names the destination. Parametric
 * information is produced only once the three dimensions and the item count are all set in the
 * presenter's parametric state.
 */
package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CatalogPresenterTest {

    @Test
    public void eachDestinationHasItsPlacement() {
        assertEquals(CatalogView.DisplayMode.DRAWER, new CatalogPresenter(ScreenDestination.CATALOG_SEARCH_IN_DRAWER).getDisplayMode());
        assertEquals(CatalogView.DisplayMode.HOME, new CatalogPresenter(ScreenDestination.CATALOG_IN_HOME_SECONDARY).getDisplayMode());
        assertEquals(CatalogView.DisplayMode.VISUALIZATION, new CatalogPresenter(ScreenDestination.CATALOG_REPLACEMENT_IN_VISUALIZATION).getDisplayMode());
        assertEquals(CatalogView.DisplayMode.FULLSCREEN, new CatalogPresenter(ScreenDestination.CATALOG_IN_ACTIVITY).getDisplayMode());
    }

    @Test
    public void aHomeCatalogHasNoDatasheet() {
        try {
            // Reaching fail() means nothing was thrown; any exception type other than
            // IllegalArgumentException escapes the catch and also fails the test.
            new CatalogPresenter(ScreenDestination.CATALOG_IN_HOME_PRIMARY).getConfigurationView();
            fail();
        } catch (final IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("CATALOG_IN_HOME_PRIMARY"));
        }
    }

    @Test
    public void parametricInformationOnlyOnceEveryValueIsEntered() {
        final CatalogPresenter presenter = new CatalogPresenter(ScreenDestination.CATALOG_IN_ACTIVITY);
        // The values are edited after this call and the presenter still sees the edits, so it
        // reads this same state object rather than a copy taken here.
        final ParametricValues values = presenter.getParametricState().getState();
        values.dimensions.put(ParametricValues.DimensionKey.WIDTH, new BigDecimal("120"));
        values.dimensions.put(ParametricValues.DimensionKey.HEIGHT, new BigDecimal("200"));
        values.dimensions.put(ParametricValues.DimensionKey.DEPTH, new BigDecimal("60"));
        // Width, height and depth alone are not enough: without the item count the result stays
        // absent.
        assertFalse(presenter.getParametricInformation().isPresent());

        // The count takes a Guava Optional, not a java.util one, matching the fully qualified name
        // used here.
        values.setCount(ParametricValues.CountKey.ITEM_COUNT, com.google.common.base.Optional.of(3));
        final ParametricInformation information = presenter.getParametricInformation().get();
        // The BigDecimal inputs come back as floats compared with zero tolerance, e.g. "60"
        // becomes 60f in depth, and the item count of 3 lands in doorPanelCount.
        assertEquals(60f, information.depth, 0f);
        assertEquals(200f, information.height, 0f);
        assertEquals(120f, information.width, 0f);
        assertEquals(3, information.doorPanelCount);
    }
}
