package com.talrerel.osmose.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does, with Robolectric as its host (not a test: run it by name,
 * see README). The catalogue server's stand-in (stubs/) runs on a free loopback port and the app's base
 * address (system property talrerel.api.url) points at it; Robolectric creates the Application that the
 * manifest names; the manifest's services are created and bound as the system would; then the
 * MAIN/LAUNCHER activity of the manifest is opened, the app runs until it is
 * idle (activities it starts are opened in turn), and what the screen shows is written to
 * BUILD_DIR/start/screen.png, its visible texts to BUILD_DIR/start/texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Longest run of the app, and how long the main thread must stay idle to count as done. */
    private static final long RUN_MS = 30_000, QUIET_MS = 2_000, STEP_MS = 50;
    /** Most activities followed from the launcher on. */
    private static final int MAX_ACTIVITIES = 8;

    private static CatalogueServer server;

    /** Before the Application is created, so that it reads the stand-in's address. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new CatalogueServer(0, new File("stubs/server")).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) throw new IllegalStateException("The manifest declares no MAIN/LAUNCHER activity");
        final ActivityInfo info = launchers.get(0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        System.out.println("AppStart: server " + server.baseUrl() + ", application " + app.getClass().getName());
        bindServices(app);

        // The launcher, then each activity the app starts (as the system would: the one below is paused
        // and stopped, or destroyed once it has finished), until the app is idle.
        final List<Activity> opened = new ArrayList<>();
        ActivityController<? extends Activity> top = null;
        for (Intent next = launch; next != null && opened.size() < MAX_ACTIVITIES; next = nextStarted(app)) {
            if (top != null) {
                top.pause().stop();
                if (top.get().isFinishing()) top.destroy();
            }
            System.out.println("AppStart: opening " + next.getComponent().getClassName());
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            opened.add(top.get());
            runUntilIdle();
        }
        // On screen: the last one opened that is still running.
        Activity shown = opened.get(opened.size() - 1);
        for (final Activity a : opened) if (!a.isFinishing()) shown = a;

        final File out = new File(buildDir(), "start");
        out.mkdirs();
        final View decor = shown.getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream os = new FileOutputStream(new File(out, "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        final List<String> texts = new ArrayList<>();
        visibleTexts(decor, texts);
        Files.write(new File(out, "texts.txt").toPath(), texts, StandardCharsets.UTF_8);
        System.out.println("AppStart: " + shown.getClass().getName() + " shown, written to " + out);
    }

    /** The services the manifest declares are created, and bound as the system would bind them. */
    private static void bindServices(final Application app) throws Exception {
        final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (final ServiceInfo declared : info.services) {
            final Intent intent = new Intent().setClassName(app, declared.name);
            final Service service = Robolectric.setupService(Class.forName(declared.name).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        }
    }

    /** Runs the main looper, its clock keeping pace, until it stays idle for QUIET_MS or RUN_MS is over. */
    private static void runUntilIdle() throws InterruptedException {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + RUN_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            final boolean busy = !main.isIdle() || !main.getNextScheduledTaskTime().equals(Duration.ZERO);
            main.idleFor(Duration.ofMillis(STEP_MS));
            if (busy) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince >= QUIET_MS) return;
            Thread.sleep(STEP_MS);
        }
    }

    /** The next activity of this app that was started, or null. */
    private static Intent nextStarted(final Application app) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            final ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
            if (r != null && r.activityInfo.packageName.equals(app.getPackageName())) {
                return new Intent(i).setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        return null;
    }

    private static void visibleTexts(final View view, final List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visibleTexts(group.getChildAt(i), texts);
        }
    }

    /** The build folder: the one whose test-config Robolectric reads (target, or -Dbuild.dir). */
    private static File buildDir() throws Exception {
        final File config = new File(AppStart.class.getResource("/com/android/tools/test_config.properties").toURI());
        return config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
    }
}
