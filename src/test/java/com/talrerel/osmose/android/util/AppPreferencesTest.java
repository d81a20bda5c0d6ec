/*
 * Checks AppPreferences under Robolectric: defaults taken from resources or fixed values, stored
 * values read back, and help turned off and back on. Keys outside the allowed set are refused on
 * write and on read, and optional float preferences are cleared with null. The 3D modes offered
 * depend on the processor architecture. setUp initialises AppPreferences with the application
 * context before each test.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Needed before calls that take no context argument, such as disableHelp and
        // shouldShowHelp.
        AppPreferences.initialize(context);
    }

    @Test
    public void readsDefaultsFromResourcesStoresValuesAndResetsHelp() {
        // With nothing stored, camera quality comes from the default_camera_quality integer
        // resource.
        assertEquals(context.getResources().getInteger(R.integer.default_camera_quality),
                AppPreferences.getIntegerPreference(context, AppPreferences.CAMERA_QUALITY));
        // Compared with a tolerance of 1e-6, since 0.8 has no exact binary float form.
        assertEquals(0.8f, AppPreferences.getFloatPreference(context, AppPreferences.CONFIGURATOR_INITIAL_ZOOM), 1e-6f);
        assertEquals("screenshot_overlay_mode_none",
                AppPreferences.getStringPreference(context, AppPreferences.CONFIGURATOR_SCREENSHOT_OVERLAY));
        assertFalse(AppPreferences.getBooleanPreference(context, AppPreferences.DOWNLOAD_ALL_SWITCH));

        AppPreferences.setBooleanPreference(context, AppPreferences.DOWNLOAD_ALL_SWITCH, true);
        AppPreferences.setIntegerPreference(context, AppPreferences.VISUALIZATION_HELP_STEP, 3);
        assertTrue(AppPreferences.getBooleanPreference(context, AppPreferences.DOWNLOAD_ALL_SWITCH));
        assertEquals(3, AppPreferences.getIntegerPreference(context, AppPreferences.VISUALIZATION_HELP_STEP));

        AppPreferences.disableHelp(AppPreferences.HOME_SCREEN_VIDEO_ID);
        assertFalse(AppPreferences.shouldShowHelp(AppPreferences.HOME_SCREEN_VIDEO_ID));
        // enableAllHelp turns the home screen video help back on and also resets the visualization
        // help step, stored as 3 above, to 0.
        AppPreferences.enableAllHelp();
        assertTrue(AppPreferences.shouldShowHelp(AppPreferences.HOME_SCREEN_VIDEO_ID));
        assertEquals(0, AppPreferences.getIntegerPreference(context, AppPreferences.VISUALIZATION_HELP_STEP));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesToStoreAKeyOutsideTheWhitelist() {
        // A write to a key outside the allowed set fails with IllegalArgumentException.
        AppPreferences.setStringPreference(context, "NOT_A_PREFERENCE", "x");
    }

    @Test(expected = UncheckedExecutionException.class)
    public void refusesToReadAKeyOutsideTheWhitelist() {
        // A read of such a key fails with Guava's UncheckedExecutionException, not the
        // IllegalArgumentException of a write.
        AppPreferences.getBooleanPreference(context, "NOT_A_PREFERENCE");
    }

    @Test
    public void catalogPriceCoefficientDefaultsToOneAndKeepsItsOwnValue() {
        // A key with a catalog number appended, such as CATALOG_PRICE_COEFFICIENT7, is accepted
        // and reads as exactly 1 while unset.
        assertEquals(1f, AppPreferences.getFloatPreference(context, "CATALOG_PRICE_COEFFICIENT7"), 0f);
        AppPreferences.setOptionalFloatPreference(context, "CATALOG_PRICE_COEFFICIENT7", 1.5f);
        assertEquals(1.5f, AppPreferences.getOptionalFloatPreference(context, "CATALOG_PRICE_COEFFICIENT7"), 0f);
        // Setting null clears the value, so the optional read gives null rather than the default
        // of 1 seen above.
        AppPreferences.setOptionalFloatPreference(context, "CATALOG_PRICE_COEFFICIENT7", null);
        assertEquals(null, AppPreferences.getOptionalFloatPreference(context, "CATALOG_PRICE_COEFFICIENT7"));
    }

    @Test
    public void arIsOfferedOnArmAndNotOnX86() {
        // os.arch is saved here and restored in finally, so the changed architecture does not
        // reach other tests.
        final String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "aarch64");
            // aarch64 offers the viewer, AR and the server default, in that order; x86_64 offers
            // only the viewer.
            assertEquals(Arrays.asList(Mode3d.VIEWER, Mode3d.AR, Mode3d.SERVER_DEFAULT), AppPreferences.getAvailableModes3d(context));
            System.setProperty("os.arch", "x86_64");
            assertEquals(Arrays.asList(Mode3d.VIEWER), AppPreferences.getAvailableModes3d(context));
            // a stored AR mode falls back to the viewer there
            AppPreferences.setVisualizationMode(Mode3d.AR);
            assertEquals(Mode3d.VIEWER, AppPreferences.getVisualizationMode(context));
        } finally {
            System.setProperty("os.arch", arch);
        }
    }
}
