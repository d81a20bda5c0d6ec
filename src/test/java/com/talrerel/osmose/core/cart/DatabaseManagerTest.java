/*
 * Tests the local database manager: the bookmarks storage, upgrades from older schema versions,
 * and the cart table built on projects. JUnit builds a new test object for each method, so each
 * test gets its own fixture. open gives the current schema. openVersion gives a helper at an older
 * version, and its rows are upgraded when open is called after that helper is closed. Bookmarks
 * are read back through a Flowable fed by BookmarkSubscriber. The cart test fills the catalogue so
 * that a configuration of furniture 10 can be loaded.
 */
package com.talrerel.osmose.core.cart;

import static com.talrerel.osmose.android.data.CatalogCacheFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.android.data.DatabaseHelper;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.TypedValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final LocalDatabaseFixture fixture = new LocalDatabaseFixture();

    /**
     * Looks up the bookmarks storage by type and casts it. Tests that need no other storage use
     * this.
     */
    private static BookmarksDao bookmarks(final DatabaseManager manager) {
        return (BookmarksDao) manager.getStorage(DatabaseManager.StorageType.BOOKMARKS);
    }

    @Test
    public void bookmarksAreAddedListedAndRemoved() {
        final BookmarksDao bookmarks = bookmarks(fixture.open());

        // Bookmarks 3 and 5 are added in a single call.
        BookmarksDao.addBookmarks(bookmarks, Arrays.asList(3L, 5L));
        assertTrue(bookmarks.isBookmarked(3L));

        // Removing 3 and 4 is expected to pass even though 4 was never added, and to leave only 5.
        BookmarksDao.removeBookmarks(bookmarks, Arrays.asList(3L, 4L));
        assertFalse(bookmarks.isBookmarked(3L));
        // BookmarkSubscriber emits the stored ids. BUFFER keeps every emission, and blockingGet
        // waits for completion, so the list holds every remaining bookmark.
        final List<Long> left = Flowable.create(new BookmarkSubscriber(bookmarks), BackpressureStrategy.BUFFER)
                .toList().blockingGet();
        assertEquals(Collections.singletonList(5L), left);
    }

    /**
     * The only assertion is that the repeated id 6 raises a RuntimeException. No rows are
     * inspected afterwards.
     */
    @Test(expected = RuntimeException.class)
    public void bookmarkingTheSameFurnitureTwiceFailsAsAWhole() {
        final BookmarksDao bookmarks = bookmarks(fixture.open());
        BookmarksDao.addBookmarks(bookmarks, Arrays.asList(6L, 6L));
    }

    @Test
    public void captureTablesGetTheirLinesColumnWhenMigratingFromVersion33() {
        // As in each migration test here, the catalogue fixture is prepared before the old version
        // is opened.
        fixture.catalog.prepare();
        // At version 33 the user_capture table still accepts a lines value. The row is written
        // with raw SQL and a lines value of 'old' so that the upgrade has data to carry.
        final DatabaseHelper old = fixture.openVersion(33);
        old.execute("INSERT INTO project (_id,name,updated_at,environment_type,is_visible) "
                + "VALUES (1,'Flat','2024-01-02 10:00:00','user_capture',1)");
        old.execute("INSERT INTO user_capture (_id,created_at,project_id,original_photo,photo,fov,"
                + "position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,"
                + "original_position_x,original_position_y,original_position_z,original_direction_x,"
                + "original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,lines) "
                + "VALUES (4,'2024-01-02 10:00:00',1,'a.jpg',null,60,0,0,0,0,0,1,0,1,0,0,0,0,0,0,1,0,1,0,'old')");
        // Calling open after close upgrades this version-33 data, and the assertions below read
        // the upgraded schema.
        old.close();

        final Database db = fixture.open().database;

        // Version 34 rebuilt the table: the row stays, its lines start empty.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM user_capture WHERE _id = 4 AND project_id = 1"));
        // The single column is read as a string. findString is expected to be absent, so the 'old'
        // value is not carried over.
        final CursorReader lines = db.query("SELECT lines FROM user_capture", CursorReader.DataType.STRING);
        try {
            assertTrue(lines.refresh());
            assertFalse(lines.findString(0).isPresent());
        } finally {
            lines.load();
        }
        // The upgrade is also expected to create an index on the white-page table's project id,
        // which is checked by name in sqlite_master.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'whitepage_capture_project_id_idx'"));
    }

    @Test
    public void whitepageCameraResolutionIsKeptWhenMigratingFromVersion33() {
        fixture.catalog.prepare();
        final DatabaseHelper old = fixture.openVersion(33);
        old.execute("INSERT INTO project (_id,name,updated_at,environment_type,is_visible) "
                + "VALUES (1,'Flat','2024-01-02 10:00:00','whitepage',1)");
        // The row includes a camera resolution of 1920 by 1080, alongside the other version-33
        // columns.
        old.execute("INSERT INTO whitepage_capture (_id,created_at,project_id,original_photo,photo,fov,"
                + "position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,"
                + "original_position_x,original_position_y,original_position_z,original_direction_x,"
                + "original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,"
                + "detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y) "
                + "VALUES (4,'2024-01-02 10:00:00',1,'a.jpg',null,60,0,0,0,0,0,1,0,1,0,0,0,0,0,0,1,0,1,0,'p',1920,1080,4,4,5,5)");
        old.close();

        final Database db = fixture.open().database;

        // Both resolution columns must come through the upgrade unchanged on row 4.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM whitepage_capture WHERE _id = 4 "
                + "AND cam_max_resolution_x = 1920 AND cam_max_resolution_y = 1080"));
    }

    @Test
    public void databaseOlderThanVersion13IsDroppedAndRecreated() {
        fixture.catalog.prepare();
        // Version 12 is below 13, so the whole database is expected to be rebuilt. Bookmark 9
        // written here must be gone, and the cart and local_tag_link tables must exist afterwards.
        final DatabaseHelper old = fixture.openVersion(12);
        final TypedValues bookmark = new TypedValues();
        bookmark.putLong("furniture_id", 9L);
        old.insert("bookmarks", bookmark);
        old.close();

        final DatabaseManager manager = fixture.open();

        assertFalse(bookmarks(manager).isBookmarked(9L));
        assertEquals(1, count(manager.database, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'cart'"));
        assertEquals(1, count(manager.database, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'local_tag_link'"));
    }

    @Test
    public void cartRowsAreAddedReadBackAndRemoved() {
        // Loading configuration 10 needs the plain model app and a catalogue filled in
        // StorageProvider's cache database, set up in this order.
        fixture.open();
        PlainModelApp.install();
        CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
        final Project project = new Project();
        project.setName("Flat");
        // addConfiguration returns an instance id. That id fetches the configuration back, which
        // is wrapped in a recap view with quantity 2.
        final long instanceId = project.addConfiguration(
                DataLayerFactory.configurations().loadConfiguration(10L, Optional.<ParametricInformation>absent()));
        final ProjectRecapView view = new ProjectRecapView(project.getConfiguration(instanceId, false).get(), project);
        view.setQuantity(2);
        final CartTable cart = Repositories.cart();

        // saveRecapViews is static and takes the cart explicitly. The project is passed with its
        // single view.
        CartTable.saveRecapViews(cart, Collections.singletonList(
                new RecapViewsByProject(project, Collections.singletonList(view))), Optional.absent(), false);

        final List<ProjectRecapView> content = cart.contentAsObservable().toList().blockingGet();
        assertEquals(1, content.size());
        assertEquals(view.getId(), content.get(0).getId());
        assertEquals(2, content.get(0).getQuantity());
        // Oslo is the name the filled catalogue gives furniture 10. The row read back therefore
        // rebuilds its configuration, and not only its id and quantity.
        assertEquals("Oslo", content.get(0).getConfiguration().furniture().name());

        // The project was saved hidden, only for the cart: it goes with its last row.
        cart.deleteByIds(Collections.singletonList(view.getId())).blockingAwait();
        assertTrue(cart.contentAsObservable().toList().blockingGet().isEmpty());
        assertFalse(DataLayerFactory.projects().findProject(project.id()).isPresent());
    }
}
