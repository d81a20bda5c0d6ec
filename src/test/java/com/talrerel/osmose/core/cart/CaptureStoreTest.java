/*
 * Tests the environment capture store against a fixture database. It inserts a project row, then a
 * user capture, a mask for it, a white-page capture, a precomputed-capture link and an
 * environment-room link, and reads each back through the store's query methods. The camera helper
 * gives a capture a real photo file and a full camera pose. The longs helper drains one column of
 * a query result. Every insert refers to project 1, so that row is written first, and deleting it
 * at the end checks that the dependent rows go with it.
 */
package com.talrerel.osmose.core.cart;

import static com.talrerel.osmose.android.data.CatalogCacheFixture.count;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureStoreTest {

    /**
     * Creates an empty file under the application files directory so the stored photo path names a
     * file that exists. It then sets the field of view to 45 and gives the current and original
     * pose the same values: position (1, 2, 3), direction (0, 0, -1) and up (0, 1, 0). The same
     * capture is returned so the call can wrap a constructor.
     */
    private static <T extends BaseCapture> T camera(final T capture, final String photo) throws IOException {
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), photo);
        file.createNewFile();
        capture.setOriginalPhoto(Optional.of(file.getAbsolutePath()));
        capture.setFov(45f);
        capture.setCameraPosition(new FloatVector3(1f, 2f, 3f));
        capture.setCameraDirection(new FloatVector3(0f, 0f, -1f));
        capture.setCameraUp(new FloatVector3(0f, 1f, 0f));
        capture.setOriginalCameraPosition(new FloatVector3(1f, 2f, 3f));
        capture.setOriginalCameraDirection(new FloatVector3(0f, 0f, -1f));
        capture.setOriginalCameraUp(new FloatVector3(0f, 1f, 0f));
        return capture;
    }

    /**
     * Advances with refresh until it returns false and collects the requested column from each
     * row. load runs in the finally block, the same closing step the test uses after every cursor,
     * so it still runs if getLong throws.
     */
    private static List<Long> longs(final PropertyCache cursor, final int column) {
        final List<Long> values = Lists.newArrayList();
        try {
            while (cursor.refresh()) {
                values.add(cursor.getLong(column));
            }
        } finally {
            cursor.load();
        }
        return values;
    }

    @Test
    public void capturesMasksLinksRoomsAndPrecomputedCapturesAreStoredAndReadBack() throws IOException {
        // Each run opens a fresh local database. The capture store is looked up through the
        // manager by storage type and cast.
        final DatabaseManager manager = new LocalDatabaseFixture().open();
        final Database db = manager.database;
        final CaptureStore store = (CaptureStore) manager.getStorage(DatabaseManager.StorageType.ENVIRONMENTS);
        final TypedValues project = new TypedValues();
        project.putLong("_id", 1L);
        project.putString("name", "Flat");
        project.putString("updated_at", "2024-01-01 10:00:00");
        // Every capture, link and room below is stored under project 1, so that project row has to
        // exist before any of them is inserted.
        db.insert("project", project);

        // The capture is built with id -1. insertCaptures returns the ids it generated as a list,
        // and with a one-element set, index 0 is this capture's id.
        final UserCapture user = camera(new UserCapture(-1L, Optional.of(new Date(0L))), "user.jpg");
        final long userId = store.insertCaptures(BaseCapture.CaptureType.USER, Sets.newHashSet(user), 1L).get(0);
        final PropertyCache users = store.queryCaptures(BaseCapture.CaptureType.USER, 1L);
        try {
            assertEquals(true, users.refresh());
            assertEquals(userId, users.getLong(0));
            // Column 5 of the user capture query is expected to hold the field of view that camera
            // set, 45.
            assertEquals(45f, users.getFloat(5), 0f);
        } finally {
            users.load();
        }
        // The in-memory capture still carries -1, so the stored id is copied in before its mask is
        // inserted and later queried by that id.
        user.setId(userId);
        final File mask = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mask.png");
        mask.createNewFile();
        user.mask().setMask(Optional.of(mask.getAbsolutePath()), Optional.of("[0,1]"));
        store.insertMasks(BaseCapture.CaptureType.USER, Sets.newHashSet(user));
        // Column 1 of each mask row is expected to hold the owning capture's id, here exactly one
        // row.
        assertEquals(Lists.newArrayList(userId), longs(store.queryMasks(BaseCapture.CaptureType.USER, userId), 1));

        final WhitePageCapture page = camera(new WhitePageCapture(-1L, Optional.of(new Date(0L))), "page.jpg");
        page.setDetectedPage("A4");
        page.setCameraInfo(new IntVector2(4000, 3000), new FloatVector2(3.5f, 3.5f), new FloatVector2(6f, 4.5f));
        store.insertCaptures(BaseCapture.CaptureType.WHITEPAGE, Sets.newHashSet(page), 1L);
        // Only the number of photo rows is checked: the one white-page capture of project 1 gives
        // one value in column 2.
        assertEquals(1, longs(store.queryCapturePhotos(BaseCapture.CaptureType.WHITEPAGE, 1L), 2).size());

        // The pair (1, 99) is queried back by its first value, and the result lists the second
        // value, 99.
        store.insertPrecomputedCaptures(Lists.newArrayList(new Pair<>(1L, 99L)));
        assertEquals(Lists.newArrayList(99L), longs(store.queryPrecomputedCaptures(1L), 0));
        // Room links refer to configuration rows, so configuration 5 is written with raw SQL
        // before the pair (1, 5) is linked and read back as 5.
        db.execute("INSERT INTO furniture_configuration (_id, created_at, position_x, position_y, position_z,"
                + " rotation_x, rotation_y, rotation_z, rotation_w) VALUES (5, '2024-01-01', 0, 0, 0, 0, 0, 0, 1)");
        store.insertEnvironmentRooms(Lists.newArrayList(new Pair<>(1L, 5L)));
        assertEquals(Lists.newArrayList(5L), longs(store.queryEnvironmentRooms(1L), 0));

        // Deleting the project takes its captures, masks, links and room configuration with it.
        db.delete("project", null);
        // Each count is read with the catalogue fixture's count helper. A zero in
        // furniture_configuration shows that removal also reaches a row that was inserted outside
        // the store.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM user_capture_mask"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM whitepage_capture"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM precomputed_capture"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM furniture_configuration"));
    }
}
