/*
 * Checks store mode, which keeps the screen on during opening hours and brings the app back to the
 * home screen after a set idle time. Each test fakes the local hour by changing the JVM's default
 * time zone. setUp saves that zone and tearDown restores it, and tearDown also cancels any pending
 * restart so no timer carries into the next test. applyStoreMode sets or clears the keep-screen-on
 * flag, and a pause starts the restart countdown on the main looper, which the tests advance with
 * idleFor.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.talrerel.osmose.android.activities.AboutActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StoreModeScreenTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Zone in force before the test, restored afterwards because setLocalHour changes the default
     * for the whole JVM.
     */
    private TimeZone originalZone;

    @Before
    public void setUp() {
        AppPreferences.initialize(RuntimeEnvironment.getApplication());
        originalZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // Cancels a restart a test left scheduled so it cannot fire during a later test.
        StoreModeScreen.cancelRestart();
        TimeZone.setDefault(originalZone);
    }

    /** Picks a time zone where it is now noon, or midnight. */
    private static void setLocalHour(final int hour) {
        // Current hour in UTC, for example 15 when noon is wanted.
        final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offset from UTC that makes the local hour equal the wanted one, folded into -11..+12.
        // For example, noon at 15 UTC gives -3, and midnight at 20 UTC gives -20, which becomes +4
        // (20 + 4 = 24).
        int offset = hour - utcHour;
        if (offset > 12) offset -= 24;
        if (offset < -11) offset += 24;
        // %+d always writes a sign, giving custom zone ids such as GMT-3 or GMT+4.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @Test
    public void keepsTheScreenOnInOpeningHoursAndRestartsToHomeAfterTheSetMinutes() {
        setLocalHour(12);
        AppPreferences.setBooleanPreference(RuntimeEnvironment.getApplication(), "STORE_MODE", true);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        StoreModeScreen.applyStoreMode(activity);
        // At noon store mode sets the keep-screen-on flag on the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        StoreModeScreen.onActivityPaused(activity);
        // minutes_before_store_mode_restart is 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        final Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void atNightTheScreenMaySleepAndNothingRestarts() {
        setLocalHour(0);
        AppPreferences.setBooleanPreference(RuntimeEnvironment.getApplication(), "STORE_MODE", true);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is set first so the check below shows that night mode clears it, not just that
        // it never set it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StoreModeScreen.applyStoreMode(activity);
        StoreModeScreen.onActivityResumed(activity);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Even past the 10 minutes, nothing starts at night.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theAppsScreensApplyTheStoreModeAsTheyResume() throws Exception {
        // The catalogue is downloaded before AboutActivity is built, and the fixture's server is
        // stopped in finally even when an assertion fails.
        final CatalogueFixture catalogue = new CatalogueFixture(folder.newFolder());
        try {
            catalogue.download();
            setLocalHour(12);
            AppPreferences.setBooleanPreference(RuntimeEnvironment.getApplication(), "STORE_MODE", true);
            final Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            // The flag is set through the activity's own lifecycle, without calling applyStoreMode
            // here.
            assertTrue((about.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        } finally {
            catalogue.stop();
        }
    }
}
