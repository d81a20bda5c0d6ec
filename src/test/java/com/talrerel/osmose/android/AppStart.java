package com.talrerel.osmose.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as Android's launcher does, with Robolectric as its host (not a test: run it by name,
 * see README). The catalogue server's stand-in (stubs/) runs on a free loopback port and the app's base
 * address (system property talrerel.api.url) points at it; Robolectric creates the Application that the
 * manifest names; the manifest's services (and the OpenCV Manager's stand-in) are created and bound as
 * the system would; then the MAIN/LAUNCHER activity of the manifest is opened, the app runs until it is
 * idle (activities it starts are opened in turn: UserRun), and what the screen shows is written to
 * BUILD_DIR/start/screen.png, its visible texts to BUILD_DIR/start/texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final UserRun run = new UserRun(new File("stubs/server"));
        try {
            System.out.println("AppStart: server " + run.server.baseUrl() + ", application " + run.app.getClass().getName());
            run.launch();
            run.idle();
            for (final ActivityController<? extends Activity> opened : run.stack) {
                System.out.println("AppStart: opened " + opened.get().getClass().getName());
            }
            final File out = new File(buildDir(), "start");
            UserRun.screenshot(new File(out, "screen.png"));
            Files.write(new File(out, "texts.txt").toPath(), UserRun.texts(), StandardCharsets.UTF_8);
            System.out.println("AppStart: " + run.top().getClass().getName() + " shown, written to " + out);
        } finally {
            run.stop();
        }
    }

    /** The build folder: the one whose test-config Robolectric reads (target, or -Dbuild.dir). */
    private static File buildDir() throws Exception {
        final File config = new File(AppStart.class.getResource("/com/android/tools/test_config.properties").toURI());
        return config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
    }
}
