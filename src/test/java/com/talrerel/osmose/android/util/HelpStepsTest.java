/*
 * Checks the visualization help walkthrough and the per-screen showcases. setUp turns all help on
 * and writes one catalogue version row with the cart, POI-C and POI-I display flags set, then
 * reloads the version data so HelpSteps sees those flags. loadHelpStep reads the
 * VISUALIZATION_HELP_STEP preference as a zero-based index into the steps and returns null past
 * the last step or when help is off. ShowcaseHelper adds an overlay to the window; closing it
 * records the screen id, so shouldShowHelp turns false for that screen.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.util.views.ShowcaseHelper;

import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.StorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpStepsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Initializes preferences with the application context before enableAllHelp and the
        // setters below write to them.
        AppPreferences.initialize(context);
        AppPreferences.enableAllHelp();
        // The catalogue's settings row, as the download stores it (stubs/server/catalogue/version.json)
        final Database cache = StorageProvider.instance.cacheDatabase.database;
        // Clears the table so it holds exactly the one row inserted next, with id 1.
        cache.execute("DELETE FROM version");
        cache.execute("INSERT INTO version (_id, display_cart, display_poic, display_poii) VALUES (1, 1, 1, 1)");
        // Reloads the version data from the row just written.
        DataLayerFactory.version().load();
    }

    @Test
    public void helpOverlaysShowEachStepOnceAndRememberIt() {
        // Steps of fragment_visualization_help_steps: cart, direct send, POI, AR (offered on this JVM's machine).
        HelpSteps.HelpStep step = HelpSteps.loadHelpStep(context);
        assertEquals(VisualizationControls.ControlButton.CART, step.step);
        assertEquals(1, step.position);
        assertEquals(4, step.count);
        assertEquals(context.getString(R.string.fragment_visualization_help_step_cart_title), step.title);

        // The stored value is the zero-based index: 2 gives the POI step, 3 the AR step, and 4 is
        // past the four steps, so null is returned.
        AppPreferences.setIntegerPreference(context, "VISUALIZATION_HELP_STEP", 2);
        assertEquals(VisualizationControls.ControlButton.POIC, HelpSteps.loadHelpStep(context).step);
        AppPreferences.setIntegerPreference(context, "VISUALIZATION_HELP_STEP", 3);
        assertEquals(VisualizationControls.ControlButton.SWITCH_AR, HelpSteps.loadHelpStep(context).step);
        AppPreferences.setIntegerPreference(context, "VISUALIZATION_HELP_STEP", 4);
        assertNull(HelpSteps.loadHelpStep(context));

        // A screen's showcase is shown until it is closed, then remembered as seen.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppPreferences.shouldShowHelp(AppPreferences.HOME_SCREEN_CATALOG_ID));
        ShowcaseHelper.show(activity, Optional.<View>absent(), R.layout.showcase_home_catalog,
                R.string.showcase_faq_message, AppPreferences.HOME_SCREEN_CATALOG_ID);
        final View close = activity.getWindow().getDecorView().findViewById(R.id.showcase_close_button);
        assertNotNull(close);
        assertTrue(((TextView) activity.getWindow().getDecorView().findViewById(R.id.showcase_main_text))
                .getText().toString().startsWith(context.getString(R.string.showcase_faq_message)));
        // Closing removes the overlay from the window and marks the catalog home screen as seen.
        close.performClick();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.showcase_close_button));
        assertFalse(AppPreferences.shouldShowHelp(AppPreferences.HOME_SCREEN_CATALOG_ID));
    }

    @Test
    public void noStepIsShownOnceHelpIsDisabled() {
        // With help disabled, loadHelpStep returns null even for the first step.
        AppPreferences.setHelpEnabled(false);
        assertNull(HelpSteps.loadHelpStep(context));
    }
}
