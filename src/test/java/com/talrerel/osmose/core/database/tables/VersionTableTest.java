/*
 * Checks that the version table rejects server API version 3 with a BadVersionException carrying
 * the server's message, and accepts version 4, after which the stored version row can be read
 * back.
 */
package com.talrerel.osmose.core.database.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.MapParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class VersionTableTest {

    /**
     * Builds the version payload. The error message and the display_cart flag stay fixed, so only
     * the API number changes between calls.
     */
    private static MapParameters version(final long api) {
        final Map<String, Object> map = new HashMap<>();
        map.put("version", api);
        map.put("error_message_for_version", "Please update");
        map.put("display_cart", true);
        return new MapParameters(map, true);
    }

    @Test
    public void onlyServerApiFourIsAcceptedAndItsFlagsAreRead() {
        final CacheDatabase cache = new CatalogCacheFixture().open();
        final VersionTable table = (VersionTable) cache.getCache(CacheDatabase.CacheType.VERSION);

        // blockingGet returns the completion error instead of throwing it, so the rejection can be
        // inspected.
        final Throwable error = cache.synchronize(Flowable.just(version(3)), Flowable.<Date>empty(),
                table, false, false, false).blockingGet();
        assertTrue(error instanceof BadVersionException);
        assertEquals("Please update", error.getMessage());

        cache.synchronize(Flowable.just(version(4)), Flowable.<Date>empty(), table, false, false, false)
                .blockingAwait();
        final PropertyCache row = StorageProvider.instance.database().statusSearches().selectVersion();
        try {
            assertTrue(row.refresh());
            // display_cart is the only boolean put in the payload, and column 5 of the stored row
            // is expected to be true.
            assertTrue(row.getBoolean(5));
        } finally {
            row.load();
        }
    }
}
