package com.talrerel.osmose.android.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.android.util.views.InteractiveImageView;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.Trend;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class HomeActivityTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueServer server;
    private Application app;
    private File catalogue;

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

    @Test
    public void slidesSwipeAPointShowsItsFurnitureAndShortcutsOpenTheirScreens() throws Exception {
        final HomeActivity home = openHome();
        final FixedViewPager pager = home.findViewById(R.id.fragment_home_photopager);
        runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        final HomeView controller = (HomeView) home.getScreen(ActivityScreen.ScreenDestination.HOME);

        // First slide: the trend's photo; tapping its point shows the sofa
        assertTrue(controller.getSelection().slides.get(0) instanceof Trend);
        runUntil(() -> photoOf(pager) != null);
        tapThePoint(photoOf(pager));
        runUntil(() -> home.findViewById(R.id.item_popup_name) != null
            && "Canapé Lina".equals(((TextView) home.findViewById(R.id.item_popup_name)).getText().toString()));

        // The arrow swipes to the homepage slide, which the controller now holds
        home.findViewById(R.id.fragment_home_next_icon).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(controller.getSelection().selectedSlide.get() instanceof HomePage);

        // Its shortcuts: a category opens the catalogue on it, the QR codes one the scanner
        runUntil(() -> shortcut(home, "Canapés") != null);
        shortcut(home, "Canapés").performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CatalogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shortcut(home, "Codes").performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(BarcodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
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

    @Test
    public void aSlideChosenInTheSlidesPanelIsShownAndClosesThePanel() throws Exception {
        final HomeActivity home = openHome();
        final FixedViewPager pager = home.findViewById(R.id.fragment_home_photopager);
        runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        final View slidesButton = home.findViewById(R.id.fragment_home_slides_button);
        assertEquals(View.VISIBLE, slidesButton.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fragment_home_catalogs_button).getVisibility());

        slidesButton.performClick();
        idle();
        final RecyclerView grid = home.findViewById(R.id.fragment_home_slides_recycler);
        runUntil(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        assertEquals(1, pager.getCurrentItem());
        // The panel is closed: back now leaves the home screen
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void withSeveralCataloguesTheCatalogsButtonOpensTheCataloguesPanel() throws Exception {
        final HomeActivity home = openHome(true);
        final TextView catalogsButton = home.findViewById(R.id.fragment_home_catalogs_button);
        assertEquals(View.VISIBLE, catalogsButton.getVisibility());
        assertEquals(home.getString(R.string.home_primary_button_catalogs), catalogsButton.getText().toString());

        catalogsButton.performClick();
        idle();
        // The open panel takes the back press; the next one leaves
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    private HomeActivity openHome() throws Exception {
        // The catalogues panel is the catalogue's screen: left out unless asked for
        return openHome(false);
    }

    /** Signs in on the launcher as a user does; the launcher downloads the catalogue and asks for home. */
    private HomeActivity openHome(final boolean catalogsButton) throws Exception {
        if (!catalogsButton) {
            write(catalogue, "version.json", read(catalogue, "version.json").replace("{\"id\": 1,", "{\"id\": 1, \"display_primary_button\": false,"));
        }
        final SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        runUntil(() -> launcher.findViewById(R.id.splashscreen_login_container).getVisibility() == View.VISIBLE);
        ((EditText) launcher.findViewById(R.id.splashscreen_login)).setText(CatalogueServer.LOGIN);
        ((EditText) launcher.findViewById(R.id.splashscreen_password)).setText(CatalogueServer.PASSWORD);
        launcher.findViewById(R.id.splashscreen_login_button).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    private static InteractiveImageView photoOf(final ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof InteractiveImageView) {
                return (InteractiveImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The clickable layout of the shortcut with that title on the shown homepage. */
    private static View shortcut(final HomeActivity home, final String title) {
        final ViewGroup shortcuts = home.findViewById(R.id.fragment_homepage_shortcuts);
        for (int i = 0; shortcuts != null && i < shortcuts.getChildCount(); i++) {
            final View view = shortcuts.getChildAt(i);
            if (title.equals(((TextView) view.findViewById(R.id.item_homepage_shortcut_title)).getText().toString())) {
                return view.findViewById(R.id.item_homepage_shortcut_layout);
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
