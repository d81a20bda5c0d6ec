/*
 * Runs CacheService against a local CatalogueServer and checks a full catalogue download followed
 * by an incremental one. startServer copies the catalogue under stubs/server into a temporary
 * folder and points the talrerel.api.url property at the server. It also stores the login, clears
 * the session user and empties the cache repository. download binds a service, waits for the ready
 * and done events and unbinds. The tests then read the furnitures table and the server's request
 * log to check what was fetched.
 */
package com.talrerel.osmose.android.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.SplashScreenActivity.SplashscreenDownloadMode;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.cache2.RefreshStatus;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class CacheServiceTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The stand-in serves a copy of its catalogue, which a test may change between two runs. */
    private File data;
    private CatalogueServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server"), data);
        // The app reaches the server through this started server's baseUrl, passed in the
        // talrerel.api.url system property.
        server = new CatalogueServer(0, data).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Signed in as the launcher's login does: credentials stored, session to open again
        AppPreferences.saveCredentials(CatalogueServer.LOGIN, CatalogueServer.PASSWORD);
        ApiManager.getSession().user = null;
        // Nothing stored yet (the core's storage outlives a test in this JVM)
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps this server's address out of later tests in the same JVM.
        System.clearProperty("talrerel.api.url");
    }

    @Test
    public void boundServiceSyncsEveryTableThenReportsTheEnd() throws Exception {
        // Exactly ready then done, with no failure and no logout; onFileFailed calls are not
        // recorded, so a skipped file would not show here.
        assertEquals("[ready, done]", download(SplashscreenDownloadMode.DEFAULT).toString());
        assertEquals(RefreshStatus.OK, Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));
        assertNotNull(AppPreferences.getLastCacheUpdate());
        assertEquals("Canapé Lina", furnitureName(100));
        assertEquals("Fauteuil Mia", furnitureName(101));
    }

    @Test
    public void secondRunFetchesOnlyTheChangesAndTheDeletions() throws Exception {
        assertEquals("[ready, done]", download(SplashscreenDownloadMode.DEFAULT).toString());
        // On the first run the furnitures diff request carries last_refresh 0.
        assertEquals("0", lastRefreshOfFurnituresDiff());

        // The back office renames the sofa and withdraws the armchair
        final File furnitures = new File(data, "catalogue/furnitures.json");
        // Unix seconds 60 ahead of now, used as the sofa's new updated_at.
        final long later = System.currentTimeMillis() / 1000L + 60;
        final String json = FileUtils.readFileToString(furnitures, StandardCharsets.UTF_8);
        // The armchair's object starts at the comma before it, so cutting there drops it and
        // everything after it, and the closing bracket is written back by hand.
        final int armchair = json.indexOf(",\n  {\"id\": 101");
        // The rename also adds updated_at set to later in the same object, just before the new
        // name.
        FileUtils.writeStringToFile(furnitures, json.substring(0, armchair)
            .replace("\"name\": \"Canapé Lina\"", "\"updated_at\": " + later + ", \"name\": \"Canapé Lina 2\"") + "\n]\n",
            StandardCharsets.UTF_8);
        // Clearing the request log leaves only the second run's requests for the checks below.
        server.requests.clear();

        // A new session of the app, asked to update
        assertEquals("[ready, done]", download(SplashscreenDownloadMode.FORCE_UPDATE).toString());
        // The second diff request carries a non-zero last_refresh instead of 0.
        assertFalse("0".equals(lastRefreshOfFurnituresDiff()));
        // No request for cached files and none for the full furniture list, so the second run
        // fetched furnitures only through the diff.
        for (final String request : server.requests) {
            assertFalse(request, request.startsWith("GET /cached/") || request.startsWith("GET /api/furnitures?"));
        }
        assertEquals("Canapé Lina 2", furnitureName(100));
        // null means no row with id 101 is left in the table.
        assertEquals(null, furnitureName(101));
        assertEquals(RefreshStatus.OK, Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));
    }

    /** Binds a new service as the launcher binds it, runs one download and unbinds. */
    private List<String> download(final SplashscreenDownloadMode mode) throws Exception {
        final CacheService service = Robolectric.setupService(CacheService.class);
        // Hands the service's own binder to any bind of its component, so bindService connects to
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(null));
        final List<String> events = new ArrayList<>();
        final DownloadServiceConnection connection = new DownloadServiceConnection();
        connection.listener = new DownloadServiceConnection.DownloadListener() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onStopped() { events.add("done"); }
            @Override public void onComplete() { events.add("logged out"); }
            @Override public void onFileFailed(final String fileName, final int progress) {}
            @Override public void onFileFailedDetailed(final String fileName, final String message, final int progress) {}
            @Override public void onFailure(final Throwable error) { events.add("failed " + error); }
        };
        connection.bound = app.bindService(new Intent(app, CacheService.class), connection.connection, Context.BIND_AUTO_CREATE);
        // Idling delivers the connection callback queued on the main looper before startDownload
        // is called.
        shadowOf(Looper.getMainLooper()).idle();
        // startDownload must accept the mode; a report sent to the error handler fails the test
        // with its cause.
        assertTrue(connection.startDownload(mode, report -> { throw new AssertionError(report.cause); }));
        // Waits up to 60 seconds for two events, idling the main looper every 20 ms so callbacks
        // posted there are delivered. On timeout the shorter list makes the caller's check fail.
        final long end = System.currentTimeMillis() + 60_000;
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        connection.disconnect(app);
        return events;
    }

    /** The last_refresh the app sent with its last request for the furnitures' changes. */
    private String lastRefreshOfFurnituresDiff() {
        String value = null;
        for (final String request : server.requests) {
            if (request.startsWith("GET /api/furnitures/diff?")) {
                // Keeps the last_refresh value wherever it sits among the parameters, and the loop
                // keeps the last matching request. GET /api/furnitures/diff?last_refresh=0 gives
                // 0.
                value = request.replaceFirst(".*[?&]last_refresh=([^&]*).*", "$1");
            }
        }
        assertNotNull("no furnitures diff request", value);
        return value;
    }

    private static String furnitureName(final long id) {
        // Reads straight from the cache database the storage provider holds; the id is a long
        // concatenated into the SQL.
        final Database database = StorageProvider.instance.cacheDatabase.database;
        final CursorReader reader = database.query("SELECT name FROM furnitures WHERE _id = " + id, CursorReader.DataType.STRING);
        try {
            // null when no row has that id.
            return reader.refresh() ? reader.getString(0) : null;
        } finally {
            reader.load();
        }
    }
}
