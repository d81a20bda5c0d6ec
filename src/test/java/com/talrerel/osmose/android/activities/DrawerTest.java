package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.navigation2.NavigationItem;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class DrawerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture fixture;
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        fixture = new CatalogueFixture(folder.newFolder("server"));
        fixture.download();
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(from)).setup().get();
        idle();
    }

    @After
    public void stopServer() {
        fixture.stop();
    }

    @Test
    public void theBookmarksEntryOfTheDrawerOpensTheBookmarks() {
        final DrawerLayout drawerLayout = home.findViewById(R.id.activity_catalog_host_drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        // Without the slide: Robolectric draws no frames to run it
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));

        final RecyclerView drawer = home.findViewById(R.id.activity_catalog_host_drawer);
        final String bookmarks = home.getText(R.string.title_activity_bookmarks).toString();
        View entry = null;
        // Each entry of the list is scrolled to, as a user looks for it
        for (int i = 0; entry == null && i < drawer.getAdapter().getItemCount(); i++) {
            drawer.scrollToPosition(i);
            idle();
            final View row = drawer.findViewHolderForAdapterPosition(i).itemView;
            if (bookmarks.equals(((TextView) row.findViewById(R.id.item_drawer_title)).getText().toString())) {
                entry = row;
            }
        }
        entry.performClick();
        idle();

        assertEquals(BookmarksActivity.class.getName(),
            shadowOf(fixture.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setFilterOpensTheItemsScreen() {
        home.setFilter(NavigationItem.forType(NavigationItem.NavigationItemType.BOOKMARKS));
        assertEquals(BookmarksActivity.class.getName(),
            shadowOf(fixture.app).getNextStartedActivity().getComponent().getClassName());
    }
}
