/*
 * Robolectric tests of SplashScreenActivity's login and catalogue download, run against one
 * CatalogueServer shared by the class and reached through the talrerel.api.url system property.
 * Before each test the CacheService is bound as the system would bind it, and the core cache is
 * refreshed with an absent value so that nothing is stored. The tests fill in and submit the login
 * form with login(), then poll with runUntil, because the download runs on other threads, and read
 * the starts recorded on the application. The tests that stop the server restart it on the same
 * port, so the URL in the property stays valid for the tests that follow.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.cache2.RefreshStatus;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class SplashScreenActivityTest {

    /**
     * Shared by all tests and reassigned whenever a test restarts it.
     */
    private static CatalogueServer server;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started with port 0, then port() gives the port actually in use, so a restart can reuse
        // it.
        server = new CatalogueServer(0, new File("stubs/server")).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("talrerel.api.url");
    }

    @Before
    public void bindServiceAsTheSystemDoes() {
        app = RuntimeEnvironment.getApplication();
        // The binder returned by onBind is registered with the application's shadow, so the
        // activity's bindService connects to this service instance.
        final CacheService service = Robolectric.setupService(CacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(null));
        // A first start: nothing stored yet (the core's storage outlives a test in this JVM)
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
    }

    @Test
    public void loginDownloadsTheCatalogueThenOpensHome() throws Exception {
        final SplashScreenActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen_login_container).getVisibility());

        login(activity, CatalogueServer.LOGIN, CatalogueServer.PASSWORD);
        // Started activities are read from the application's shadow, since the start is recorded
        // there.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        final Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The core cache reports OK once login has downloaded the catalogue.
        assertEquals(RefreshStatus.OK, Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));
        assertEquals(CatalogueServer.LOGIN, AppPreferences.getLogin().get());
    }

    @Test
    public void offlineWithTheCatalogueStoredOpensHomeAtOnce() throws Exception {
        // This first run stores a catalogue; its home start is consumed at once so the next peek
        // sees only the second launch.
        login(open(), CatalogueServer.LOGIN, CatalogueServer.PASSWORD);
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(app).getNextStartedActivity();
        final int port = server.port();
        // The port is kept so the finally block restarts the server where the property points.
        server.stop();
        try {
            // The next start, with no network: the stored catalogue is enough
            final SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            server = new CatalogueServer(port, new File("stubs/server")).start();
        }
    }

    @Test
    public void aFailedDownloadIsRetriedFromTheErrorPanel() throws Exception {
        final SplashScreenActivity activity = open();
        final int port = server.port();
        // Stopped before login, so the download itself fails.
        server.stop();
        login(activity, CatalogueServer.LOGIN, CatalogueServer.PASSWORD);
        // The service retries twice, then gives up
        runUntil(() -> activity.findViewById(R.id.splashscreen_error_container).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_cache_please_retry),
            ((TextView) activity.findViewById(R.id.splashscreen_error_text)).getText().toString());
        // Nothing stored to open instead
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen_skip).getVisibility());

        // The retry button restarts the download against the server now back on the same port.
        server = new CatalogueServer(port, new File("stubs/server")).start();
        activity.findViewById(R.id.splashscreen_retry).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RefreshStatus.OK, Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));
    }

    @Test
    public void wrongLoginIsShownAndStaysOnTheSplashScreen() throws Exception {
        final SplashScreenActivity activity = open();
        // A wrong password, so the server refuses the login.
        login(activity, CatalogueServer.LOGIN, "wrong");
        final TextView error = activity.findViewById(R.id.splashscreen_login_error);
        runUntil(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.error_bad_login), error.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen_login_container).getVisibility());
        assertFalse(activity.isFinishing());
        // Nothing is started and no login is stored after a refused login.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppPreferences.getLogin().isPresent());
    }

    @Test
    public void aServerOfAnotherVersionSaysWhyOnTheErrorPanel() throws Exception {
        final File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server"), data);
        final File version = new File(data, "catalogue/version.json");
        // The replacement needs the exact text "version": 4, in the copied version.json; it turns
        // that into version 5 and adds the error_message_for_version shown on the panel.
        FileUtils.writeStringToFile(version, FileUtils.readFileToString(version, StandardCharsets.UTF_8).replace("\"version\": 4,",
            "\"version\": 5, \"error_message_for_version\": \"Cette version n'est plus servie : mettez l'application à jour.\","),
            StandardCharsets.UTF_8);
        // Runs the app over the edited copy; the finally block then points talrerel.api.url back
        // at the class's server.
        final UserRun run = new UserRun(data);
        try {
            final Activity launcher = run.launch();
            run.type(launcher.findViewById(R.id.splashscreen_login), CatalogueServer.LOGIN);
            run.type(launcher.findViewById(R.id.splashscreen_password), CatalogueServer.PASSWORD);
            run.tap(launcher.findViewById(R.id.splashscreen_login_button));
            final View panel = launcher.findViewById(R.id.splashscreen_error_container);
            // The panel is waited for until it is actually shown, not just set visible.
            run.waitFor(panel::isShown);

            assertTrue(UserRun.texts().toString(),
                UserRun.texts().contains("Cette version n'est plus servie : mettez l'application à jour."));
        } finally {
            run.stop();
            // The other tests' server
            System.setProperty("talrerel.api.url", server.baseUrl());
        }
    }

    private static SplashScreenActivity open() throws Exception {
        final SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Returns only once the login form shows, so login() fills in fields that are ready.
        runUntil(() -> activity.findViewById(R.id.splashscreen_login_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void login(final SplashScreenActivity activity, final String login, final String password) {
        ((EditText) activity.findViewById(R.id.splashscreen_login)).setText(login);
        ((EditText) activity.findViewById(R.id.splashscreen_password)).setText(password);
        activity.findViewById(R.id.splashscreen_login_button).performClick();
    }

    /** Runs the main looper while the download works on its own threads, for at most 60 s. */
    private static void runUntil(final BooleanSupplier done) throws InterruptedException {
        // Deadline 60 000 ms from now; each pass idles the main looper, checks the condition, then
        // sleeps 20 ms so the other threads can progress.
        final long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Fails the test when the condition is still false after 60 s.
        throw new AssertionError("Timed out");
    }
}
