package com.talrerel.osmose.android.activities.catalog;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.SplashScreenActivity.SplashscreenDownloadMode;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.services.DownloadServiceConnection;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cart.BookmarksDao;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server's catalogue, downloaded through CacheService as the launcher has it
 * downloaded, for the catalogue screens' tests.
 */
public final class CatalogueFixture {
    public final File data;
    public final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer server;

    /** Copies the stand-in's catalogue into the given folder, where a test may change it. */
    public CatalogueFixture(final File data) throws IOException {
        this.data = data;
        FileUtils.copyDirectory(new File("stubs/server"), data);
    }

    /** Changes one file of the served catalogue, before {@link #download()}. */
    public void edit(final String name, final UnaryOperator<String> change) throws IOException {
        final File file = new File(data, "catalogue/" + name);
        FileUtils.writeStringToFile(file, change.apply(FileUtils.readFileToString(file, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** Adds one file to the served catalogue, before {@link #download()}. */
    public void write(final String name, final String json) throws IOException {
        FileUtils.writeStringToFile(new File(data, "catalogue/" + name), json, StandardCharsets.UTF_8);
    }

    /** Starts the server, signs in and downloads the catalogue as the launcher does. */
    public void download() throws Exception {
        server = new CatalogueServer(0, data).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
        AppPreferences.saveCredentials(CatalogueServer.LOGIN, CatalogueServer.PASSWORD);
        ApiManager.getSession().user = null;
        // Nothing stored yet (the core's storage outlives a test in this JVM)
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });

        final CacheService service = Robolectric.setupService(CacheService.class);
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
        idle();
        assertTrue(connection.startDownload(SplashscreenDownloadMode.DEFAULT, report -> { throw new AssertionError(report.cause); }));
        runUntil(() -> events.size() >= 2);
        connection.disconnect(app);
        assertEquals("[ready, done]", events.toString());
    }

    /** The running stand-in, once downloaded. */
    public CatalogueServer server() {
        return server;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("talrerel.api.url");
    }

    /**
     * A copy of the stand-in's catalogue for the runs from the launcher: "Salon" searchable by name and
     * width, its sheets with every tab; the sofa at 899.9 EUR, with two reviews and a second photo; the
     * company shows its prices; the professional settings (price coefficients) are on.
     */
    public static File runData(final File folder) throws IOException {
        final CatalogueFixture data = new CatalogueFixture(folder);
        data.edit("catalogs.json", json -> json.replace("\"primary_category_id\": 10}", "\"primary_category_id\": 10,"
            + " \"datasheet\": true, \"name_search_enabled\": true, \"name_search_name\": \"Nom\","
            + " \"x_search_enabled\": true, \"x_search_name\": \"Largeur\","
            + " \"furniture_description_tabs\": [\"presentation\", \"details\", \"reviews\", \"album\", \"more_details\"]}"));
        data.edit("companies.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"display_price\": true,"));
        data.edit("version.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"pro_app\": true,"));
        data.edit("furnitures.json", json -> json.replace("\"price\": 899.0", "\"price\": 899.9"));
        data.write("comments.json", "["
            + "{\"id\": 1, \"furniture_id\": 100, \"author\": \"Anne\", \"rating\": 2, \"text\": \"Ferme\"},"
            + "{\"id\": 2, \"furniture_id\": 100, \"author\": \"Paul\", \"rating\": 5, \"text\": \"Parfait\"}]");
        data.edit("documents.json", json -> json.substring(0, json.lastIndexOf(']')).trim()
            + ",\n  {\"id\": 710, \"type\": \"photo\", \"fileable_type\": \"furniture\", \"fileable_id\": 100,"
            + " \"file_url\": \"{base}/files/armchair.jpg\", \"file_size\": 659, \"position\": 2}\n]\n");
        return folder;
    }

    /**
     * The app started from the launcher on a first start and signed in with the stand-in's account, on
     * its home screen. The help overlays are HomeActivityTest's: this user has turned them off.
     */
    public static UserRun signIn(final File data) throws Exception {
        AppPreferences.setHelpEnabled(false);
        // Nobody signed in yet (a fixture's download() stores its account)
        AppPreferences.clearCredentials();
        // Nothing bookmarked, an empty cart (both outlive a test in this JVM)
        BookmarksDao.removeBookmarks(Repositories.bookmarks(), Lists.newArrayList(100L, 101L));
        Repositories.cart().deleteAll().blockingAwait();
        final UserRun run = new UserRun(data);
        run.launch();
        run.login();
        run.idle();
        return run;
    }

    /** Opens the drawer with the toolbar's toggle, then taps its row that reads so. */
    public static void drawer(final UserRun run, final String row) throws Exception {
        final DrawerLayout drawer = run.top().findViewById(R.id.activity_catalog_host_drawer_layout);
        run.tap(run.find(v -> v instanceof ImageButton && v.getParent() instanceof Toolbar));
        // The drawer slides in as the screen is drawn
        run.waitFor(() -> {
            UserRun.frame();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        run.tap(run.find(v -> v.getId() == R.id.item_drawer_title && row.contentEquals(((TextView) v).getText())));
    }

    /** The shown view of that id, on the top window first. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V shown(final UserRun run, final int id) throws Exception {
        return (V) run.find(v -> v.getId() == id);
    }

    /** The view starts right below the toolbar: no empty band as high as the toolbar between them. */
    public static void assertRightBelowTheToolbar(final UserRun run, final View view) {
        final View toolbar = run.top().findViewById(R.id.activity_catalog_host_toolbar);
        final int[] at = new int[2], bar = new int[2];
        view.getLocationInWindow(at);
        toolbar.getLocationInWindow(bar);
        final int gap = at[1] - bar[1] - toolbar.getHeight();
        assertTrue("gap " + gap, gap >= 0 && gap < toolbar.getHeight());
    }

    /** A downloaded furniture, with its details, as the catalogue screens load it. */
    public static Furniture furniture(final long id) {
        return DataLayerFactory.furnitures().furnituresByIds(Lists.newArrayList(id)).blockingFirst();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the work goes on on other threads, for at most 60 s. */
    public static void runUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Still waiting after 60 s");
    }
}
