/*
 * Checks how getRefreshStatus grades the cache from its content, its pending documents and the age
 * of the categories refresh date. The fixture's status settings are changed between calls and each
 * call picks up the new value, so daysBeforeOutdatedCache can vary within one test.
 */
package com.talrerel.osmose.core.cache2;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.sync.TypedValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshStatusTest {

    /**
     * Refresh dates are kept in seconds, as refreshedDaysAgo shows by dividing milliseconds by
     * 1000.
     */
    private static final long DAY_SECONDS = 86400L;

    private final CatalogCacheFixture fixture = new CatalogCacheFixture();
    private CacheDatabase cache;
    private Database db;

    @Before
    public void open() {
        cache = fixture.open();
        db = cache.database;
    }

    /**
     * Adds a categories refresh date the given number of days before now, in epoch seconds: 8
     * gives now minus 691200.
     */
    private void refreshedDaysAgo(final long days) {
        final TypedValues values = new TypedValues();
        values.putString("table_name", "categories");
        values.putLong("timestamp", System.currentTimeMillis() / 1000L - days * DAY_SECONDS);
        db.insert("refresh_dates", values);
    }

    @Test
    public void statusFollowsContentFilesAndDates() {
        // With no rows at all, the cache is EMPTY.
        assertEquals(RefreshStatus.EMPTY, cache.getRefreshStatus(PhotoRequirement.ALL, false));

        final TypedValues category = new TypedValues();
        category.putLong("_id", 1L);
        db.insert("categories", category);
        final TypedValues document = new TypedValues();
        document.putLong("_id", 7L);
        document.putString("file_type", "catalogbackground");
        document.putBoolean("downloaded", false);
        document.putBoolean("ignored", false);
        // The catalog background is neither downloaded nor ignored, so with required photos asked
        // for there are files to download.
        db.insert("documents", document);
        assertEquals(RefreshStatus.FILES_TO_DOWNLOAD, cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));

        // Once every document is marked downloaded, the refresh date alone decides the status.
        db.execute("UPDATE documents SET downloaded=1");
        // Never refreshed: older than any validity.
        assertEquals(RefreshStatus.OUTDATED, cache.getRefreshStatus(PhotoRequirement.ALL, false));
        refreshedDaysAgo(8);
        assertEquals(RefreshStatus.REFRESH_RECOMMANDED, cache.getRefreshStatus(PhotoRequirement.ALL, false));
        // A row dated now is added beside the 8-day one, and the status turns OK.
        refreshedDaysAgo(0);
        assertEquals(RefreshStatus.OK, cache.getRefreshStatus(PhotoRequirement.ALL, false));
    }

    @Test
    public void validityComesFromTheSettingsAndIsCappedWhilePhotosAreMissing() {
        final TypedValues category = new TypedValues();
        category.putLong("_id", 1L);
        db.insert("categories", category);
        // Ten days is past a 5-day validity.
        refreshedDaysAgo(10);
        fixture.status.daysBeforeOutdatedCache = 5;
        assertEquals(RefreshStatus.OUTDATED, cache.getRefreshStatus(PhotoRequirement.ALL, false));
        // Setting 0 turns the same 10-day date into REFRESH_RECOMMANDED rather than OUTDATED.
        fixture.status.daysBeforeOutdatedCache = 0;
        assertEquals(RefreshStatus.REFRESH_RECOMMANDED, cache.getRefreshStatus(PhotoRequirement.ALL, false));

        // A photo of any type is missing while only the required ones are asked for: 30 days
        // become 7.
        final TypedValues photo = new TypedValues();
        photo.putString("file_type", "photo");
        photo.putBoolean("downloaded", false);
        photo.putBoolean("ignored", false);
        db.insert("documents", photo);
        fixture.status.daysBeforeOutdatedCache = 30;
        // Ten days is under 30 but over 7, so OUTDATED here comes from the shortened validity.
        assertEquals(RefreshStatus.OUTDATED, cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));
    }
}
