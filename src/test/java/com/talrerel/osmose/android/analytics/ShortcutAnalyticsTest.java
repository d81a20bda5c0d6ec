/*
 * Sends one shortcut selection through ShortcutAnalytics and checks that exactly one
 * SELECT_CONTENT event is logged. That event must have the shortcut's title as item id and
 * "shortcut" as content type.
 */
package com.talrerel.osmose.android.analytics;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAnalyticsTest {

    @Test
    public void selectedShortcutReachesAnalytics() {
        final HomePageShortcut.HomepageShortcutTempData data = new HomePageShortcut.HomepageShortcutTempData();
        data.id = 3;
        data.title = "Canapés";
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The count is read first so earlier events from the shared instance do not affect the
        // check.
        final int before = analytics.events.size();

        new ShortcutAnalytics(RuntimeEnvironment.getApplication()).onShortcutSelected(new HomePageShortcut(data));

        assertEquals(before + 1, analytics.events.size());
        final FirebaseAnalytics.LoggedEvent event = analytics.events.get(before);
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, event.name);
        // The title, not the numeric id 3, is what goes out as the item id.
        assertEquals("Canapés", event.params.getString(FirebaseAnalytics.Param.ITEM_ID));
        assertEquals("shortcut", event.params.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
    }
}
