package com.talrerel.osmose.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.android.util.views.InteractiveImageView;
import com.talrerel.osmose.core.storage.Repositories;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class HomeActivityTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueServer server;
    private Application app;
    private File catalogue;
    private ActivityController<HomeActivity> homeControl;

    /** The stand-in's catalogue with a trend (a point on the sofa) and a homepage with two shortcuts. */
    @Before
    public void startServerWithSlides() throws Exception {
        final File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server"), data);
        catalogue = new File(data, "catalogue");
        write(catalogue, "trends.json", "[{\"id\": 500, \"position\": 1}]");
        write(catalogue, "ppois.json", "[{\"id\": 600, \"x\": 8, \"y\": 8, \"furniture_id\": 100, \"trend_id\": 500}]");
        write(catalogue, "homepages.json", "[{\"id\": 510, \"position\": 2, \"name\": \"Salon\", \"shortcuts\": ["
            + "{\"id\": 520, \"title\": \"Canapés\", \"subtitle\": \"Droits\", \"homepage_id\": 510, \"category_id\": 11},"
            + "{\"id\": 521, \"title\": \"Codes\", \"subtitle\": \"[qr_codes]\", \"homepage_id\": 510, \"category_id\": 0}]}]");
        final String documents = read(catalogue, "documents.json");
        write(catalogue, "documents.json", documents.substring(0, documents.lastIndexOf(']')).trim()
            + ",\n  {\"id\": 705, \"type\": \"photo\", \"fileable_type\": \"trend\", \"fileable_id\": 500,"
            + " \"file_url\": \"{base}/files/sofa.jpg\", \"file_size\": 661, \"position\": 1}\n]\n");
        server = new CatalogueServer(0, data).start();
        System.setProperty("talrerel.api.url", server.baseUrl());

        app = RuntimeEnvironment.getApplication();
        final CacheService service = Robolectric.setupService(CacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A first start: nothing stored yet (the core's storage outlives a test in this JVM)
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("talrerel.api.url");
    }

    /**
     * From the launcher, as a user taps: the first start's help and its close button, the catalogs
     * button, a point of the trend's photo and its info button, the slides button and the homepage's
     * slide, each shortcut (the QR codes one once the camera is allowed), the menu's help. Each reaches
     * its screen, in words a user reads.
     */
    @Test
    public void aUserTapsThroughHomeFromTheLauncher() throws Exception {
        write(catalogue, "catalogs.json", read(catalogue, "catalogs.json").replace("{\"id\": 1,", "{\"id\": 1, \"datasheet\": true,"));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        final UserRun run = new UserRun(catalogue.getParentFile());
        try {
            run.launch();
            final HomeActivity home = (HomeActivity) run.login();
            // The first start's help, once (the screen refreshes at start and a second later)
            final String catalogsHelp = home.getString(R.string.showcase_home_catalog);
            run.waitFor(() -> helps(catalogsHelp) > 0);
            run.idle();
            assertEquals(1, helps(catalogsHelp));
            assertReadable();
            closeTheHelp(run);

            // The catalogs button opens the catalogues' panel, which back closes
            run.tap(home.findViewById(R.id.fragment_home_catalogs_button));
            run.waitFor(() -> UserRun.texts().contains("Salon"));
            assertReadable();
            run.back();
            assertFalse(UserRun.texts().contains("Salon"));

            // A point of the trend's photo: its furniture, whose info button opens its sheet
            final InteractiveImageView photo = (InteractiveImageView) run.find(v -> v instanceof InteractiveImageView);
            final Drawable point = photo.stateDrawables[InteractiveImageView.PointState.NORMAL - 1];
            run.waitFor(() -> {
                UserRun.frame();
                return !point.getBounds().isEmpty();
            });
            final int[] at = new int[2];
            photo.getLocationInWindow(at);
            run.touch(photo.getRootView(), at[0] + point.getBounds().exactCenterX(), at[1] + point.getBounds().exactCenterY());
            run.waitFor(() -> UserRun.texts().contains("Canapé Lina"));
            assertReadable();
            run.tap(home.findViewById(R.id.item_popup_infos));
            assertEquals(CatalogActivity.class, run.top().getClass());
            run.waitFor(() -> texts(run.top()).contains("Canapé Lina"));
            run.back();
            // Back home: the next help, the drawer's, once
            assertEquals(1, helps(home.getString(R.string.showcase_home_drawer)));
            closeTheHelp(run);
            run.tap(home.findViewById(R.id.item_popup_close));
            assertFalse(UserRun.texts().contains("Canapé Lina"));

            // The slides button: the homepage's slide, chosen there, is shown with its shortcuts
            final TextView sofas = showTheHomepagesSlide(run, home);
            assertReadable();

            // A category's shortcut opens the catalogue on it
            run.tap(sofas);
            assertEquals(CatalogActivity.class, run.top().getClass());
            run.waitFor(() -> texts(run.top()).contains("Canapé Lina"));
            run.back();
            // The QR codes' one asks for the camera; once allowed, the scanner opens
            run.tap("Codes");
            assertEquals(home, run.top());
            final ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            run.idle();
            assertEquals(BarcodeActivity.class, run.top().getClass());
            run.back();

            // The menu's help shows the screen's help again
            run.tap(run.find(v -> v.getParent() instanceof ActionMenuView));
            run.tap(home.getString(R.string.help_title));
            assertEquals(1, helps(catalogsHelp));
            closeTheHelp(run);
        } finally {
            run.stop();
        }
    }

    /** On one scanner, a furniture's code opens its screen; back on the scanner, a category's code opens the catalogue on it. */
    @Test
    public void oneScannerOpensAFurnituresCodeThenACategorys() throws Exception {
        final UserRun run = CatalogueFixture.signIn(catalogue.getParentFile());
        try {
            showTheHomepagesSlide(run, (HomeActivity) run.top());
            run.tap("Codes");
            final BarcodeActivity scanner = (BarcodeActivity) run.top();

            BarcodeActivityTest.detectorOf(scanner).hand("acovapro://furniture/100");
            run.waitFor(() -> run.top() instanceof CatalogActivity && texts(run.top()).contains("Canapé Lina"));
            // Back, as often as the catalogue's screens take it, to the scanner
            for (int i = 0; i < 3 && run.top() != scanner; i++) {
                run.back();
            }
            assertEquals(scanner, run.top());
            BarcodeActivityTest.detectorOf(scanner).hand("acovapro://category/11");
            run.waitFor(() -> run.top() instanceof CatalogActivity && texts(run.top()).contains("Canapé Lina"));
        } finally {
            run.stop();
        }
    }

    /** On a phone, the help video that home shows at the first start: its seek bar has a row of its own and takes a drag; its three buttons show whole. */
    @Test
    public void theHelpVideosSeekBarTakesADragAboveItsButtonsOnAPhone() throws Exception {
        final UserRun run = withAHelpVideo();
        try {
            run.launch();
            final HomeActivity home = (HomeActivity) run.login();
            final SeekBar bar = (SeekBar) run.find(v -> v.getId() == R.id.video_fragment_seekbar);
            assertEquals(home.getWindow().getDecorView().getWidth(), bar.getWidth());
            final int[] at = new int[2];
            for (final int id : new int[] {R.id.video_fragment_restart, R.id.video_fragment_playpause, R.id.video_fragment_skip}) {
                final View button = home.findViewById(id);
                final int width = button.getWidth();
                button.getLocationInWindow(at);
                button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                assertTrue(button.getMeasuredWidth() <= width && at[0] + width <= home.getWindow().getDecorView().getWidth());
            }

            // Dragged from its middle to three quarters of its width: the video follows, and the bar stays there
            run.drag(bar, bar.getWidth() / 4f, 0);
            assertEquals(750, bar.getProgress(), 50);
            // Dragged to its end, the video rewinds to its start, as it does once played to its end
            run.drag(bar, bar.getWidth() / 2f, 0);
            assertEquals(0, bar.getProgress());
        } finally {
            run.stop();
        }
    }

    /**
     * A first start with a help video: the video plays with no help over it, though the screen refreshes a
     * second later; once "Passer" closes it, the catalogs' help shows, then at the next start the drawer's.
     */
    @Test
    public void theHelpVideoPlaysAloneThenTheCatalogsHelpShowsThenTheDrawers() throws Exception {
        final UserRun run = withAHelpVideo();
        try {
            run.launch();
            final HomeActivity home = (HomeActivity) run.login();
            final View skip = run.find(v -> v.getId() == R.id.video_fragment_skip);
            final long start = SystemClock.uptimeMillis();
            run.waitFor(() -> SystemClock.uptimeMillis() > start + 2000);
            assertEquals(0, helps(home.getString(R.string.showcase_home_catalog)));

            run.tap(skip);
            assertEquals(1, helps(home.getString(R.string.showcase_home_catalog)));
            closeTheHelp(run);
            comeBack(run);
            assertEquals(1, helps(home.getString(R.string.showcase_home_drawer)));
        } finally {
            run.stop();
        }
    }

    /**
     * On a tablet, home's helps: a touch on a control under a help's dim starts nothing, and the button
     * that the help names shows as it does without it (the catalogs' first, the drawer's at the next start).
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHelpTakesTheTouchesOnItsDimAndShowsTheButtonItNames() throws Exception {
        final UserRun run = new UserRun(catalogue.getParentFile());
        try {
            run.launch();
            final HomeActivity home = (HomeActivity) run.login();
            final View slides = home.findViewById(R.id.fragment_home_slides_button);
            run.waitFor(() -> helps(home.getString(R.string.showcase_home_catalog)) == 1);
            run.tap(slides);
            assertFalse(home.findViewById(R.id.fragment_home_slides_recycler).isShown());
            closeTheHelpOn(run, home.findViewById(R.id.fragment_home_catalogs_button), slides);

            comeBack(run);
            assertEquals(1, helps(home.getString(R.string.showcase_home_drawer)));
            closeTheHelpOn(run, run.find(v -> v instanceof ImageButton && v.getParent() instanceof Toolbar),
                home.findViewById(R.id.activity_catalog_host_title));
        } finally {
            run.stop();
        }
    }

    @Test
    public void backClosesThePointsPopupBeforeLeaving() throws Exception {
        final HomeActivity home = openHome();
        final FixedViewPager pager = home.findViewById(R.id.fragment_home_photopager);
        runUntil(() -> photoOf(pager) != null);
        tapThePoint(photoOf(pager));
        runUntil(() -> home.findViewById(R.id.item_popup_name) != null);
        final HomeView controller = (HomeView) home.getScreen(ActivityScreen.ScreenDestination.HOME);

        home.onBackPressed();
        idle();
        assertFalse(home.isFinishing());
        // The point is let go too: a new photo view gets no selection
        final Optional<?>[] received = new Optional<?>[1];
        controller.register(point -> received[0] = point);
        assertFalse(received[0].isPresent());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Home's helps come one at a time, each once: the first start's, though the screen refreshes at
     * start and a second later, then the drawer's at the next start; then none.
     */
    @Test
    public void eachHelpIsShownOnceTheNextOneAtTheNextStart() throws Exception {
        final HomeActivity home = openHome();
        final String first = home.getString(R.string.showcase_home_nocatalog), next = home.getString(R.string.showcase_home_drawer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, helps(first));
        assertEquals(0, helps(next));
        home.findViewById(R.id.showcase_close_button).performClick();
        assertEquals(0, helps(first));

        homeControl.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, helps(first));
        assertEquals(1, helps(next));
        home.findViewById(R.id.showcase_close_button).performClick();

        homeControl.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, helps(first) + helps(next));
    }

    /** Signs in on the launcher as a user does; the launcher downloads the catalogue and asks for home. */
    private HomeActivity openHome() throws Exception {
        // The catalogues panel is the catalogue's screen: left out
        write(catalogue, "version.json", read(catalogue, "version.json").replace("{\"id\": 1,", "{\"id\": 1, \"display_primary_button\": false,"));
        final SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        runUntil(() -> launcher.findViewById(R.id.splashscreen_login_container).getVisibility() == View.VISIBLE);
        ((EditText) launcher.findViewById(R.id.splashscreen_login)).setText(CatalogueServer.LOGIN);
        ((EditText) launcher.findViewById(R.id.splashscreen_password)).setText(CatalogueServer.PASSWORD);
        launcher.findViewById(R.id.splashscreen_login_button).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        homeControl = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return homeControl.get();
    }

    /** Taps the slides button, then the homepage's slide, which shows its shortcuts: the categories' one is returned. */
    private static TextView showTheHomepagesSlide(final UserRun run, final HomeActivity home) throws Exception {
        run.tap(home.findViewById(R.id.fragment_home_slides_button));
        final RecyclerView slides = home.findViewById(R.id.fragment_home_slides_recycler);
        run.waitFor(() -> slides.findViewHolderForAdapterPosition(1) != null);
        run.tap(slides.findViewHolderForAdapterPosition(1).itemView);
        final TextView sofas = (TextView) run.find(v -> v instanceof TextView && "Canapés".contentEquals(((TextView) v).getText()));
        final int[] at = new int[2];
        run.waitFor(() -> {
            UserRun.frame();
            sofas.getLocationInWindow(at);
            return at[0] >= 0 && at[0] < home.getWindow().getDecorView().getWidth();
        });
        assertFalse(slides.isShown());
        return sofas;
    }

    /** The stand-in's version names a help video of a minute; the run, not yet launched. */
    private UserRun withAHelpVideo() throws Exception {
        write(catalogue, "version.json", read(catalogue, "version.json").replace("{\"id\": 1,", "{\"id\": 1, \"video_url\": \"{base}/files/tutorial.mp4\","));
        final UserRun run = new UserRun(catalogue.getParentFile());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(run.server.baseUrl() + "files/tutorial.mp4")),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return run;
    }

    /** The user leaves the app and comes back to it: home stops and starts again, for two seconds. */
    private static void comeBack(final UserRun run) throws Exception {
        run.stack.get(run.stack.size() - 1).pause().stop().restart().resume();
        final long start = SystemClock.uptimeMillis();
        run.waitFor(() -> SystemClock.uptimeMillis() > start + 2000);
    }

    /** Closes the help: the view it names looks as it did under it, the other one not (the help dimmed it). */
    private static void closeTheHelpOn(final UserRun run, final View named, final View other) throws Exception {
        final int[] helped = colours(named, other);
        closeTheHelp(run);
        final int[] plain = colours(named, other);
        assertEquals(plain[0], helped[0]);
        assertNotEquals(plain[1], helped[1]);
    }

    /** The colours that a picture of their window shows at the centres of those views. */
    private static int[] colours(final View... views) {
        final View window = views[0].getRootView();
        final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        final int[] colours = new int[views.length];
        final int[] at = new int[2];
        for (int i = 0; i < views.length; i++) {
            views[i].getLocationInWindow(at);
            colours[i] = picture.getPixel(at[0] + views[i].getWidth() / 2, at[1] + views[i].getHeight() / 2);
        }
        return colours;
    }

    /** How many helps with that message are shown. */
    private static long helps(final String message) {
        return UserRun.texts().stream().filter(text -> text.startsWith(message)).count();
    }

    /** Taps the help's close button: no help is left. */
    private static void closeTheHelp(final UserRun run) throws Exception {
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        assertFalse(UserRun.texts().contains(run.app.getString(R.string.showcase_close)));
    }

    /** What is shown reads as words: no format or markup left in it. */
    private static void assertReadable() {
        for (final String text : UserRun.texts()) {
            assertFalse(text, text.contains("%1$s") || text.contains("<"));
        }
    }

    /** The texts that activity's window shows. */
    private static List<String> texts(final Activity activity) {
        final List<String> texts = new ArrayList<>();
        final List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            final View view = views.remove(0);
            if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }

    private static InteractiveImageView photoOf(final ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof InteractiveImageView) {
                return (InteractiveImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps where the photo draws its point, once the photo is shown. */
    private static void tapThePoint(final InteractiveImageView photo) throws InterruptedException {
        final Drawable icon = photo.stateDrawables[InteractiveImageView.PointState.NORMAL - 1];
        runUntil(() -> {
            photo.draw(new Canvas(Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888)));
            return !icon.getBounds().isEmpty();
        });
        tap(photo, icon.getBounds().exactCenterX(), icon.getBounds().exactCenterY());
    }

    private static void tap(final View view, final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the work goes on on other threads, for at most 60 s. */
    private static void runUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    private static String read(final File dir, final String name) throws Exception {
        return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8);
    }

    private static void write(final File dir, final String name, final String json) throws Exception {
        FileUtils.writeStringToFile(new File(dir, name), json, StandardCharsets.UTF_8);
    }
}
