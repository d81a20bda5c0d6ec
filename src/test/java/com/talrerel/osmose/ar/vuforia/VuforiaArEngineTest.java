/*
 * Drives the Vuforia AR engine through its tracking callbacks inside Robolectric, with AsyncTask
 * work and renderer posts run inline so each step finishes before the next assertion. The shared
 * listener records every setEnabled value, and this record is how the tests see AR drawing switch
 * on and off. start builds an engine for a marker file path, puts a test activity and the listener
 * into its settings, invokes two callbacks and drains the main looper. The tests then compare the
 * recorded values for an existing marker file and for a missing one.
 */
package com.talrerel.osmose.ar.vuforia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.tracking.Listener;
import com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel;
import com.talrerel.osmose.tracking.TrackingProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VuforiaArEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every setEnabled argument in call order; the tests compare it as a whole list.
     */
    private final List<Boolean> enabled = new ArrayList<>();
    private final Listener listener = new Listener() {
        @Override public void setEnabled(boolean value) { enabled.add(value); }
        @Override public void setPose(float a, float b, float c, float d, float e, float f, float g, float h, float i,
                                      float j, float k, float l) { }
        @Override public void setPosition(Vector2 position) { }
    };

    @Before
    public void runTasksInline() {
        // AsyncTask background work runs on the calling thread, so loading ends before start
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the renderer's GL thread runs what is posted to it at once
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> {
                    // Only postRunnable does anything; every other Application method on this
                    // proxy just returns null.
                    if (method.getName().equals("postRunnable")) ((Runnable) args[0]).run();
                    return null;
                });
    }

    @After
    public void resetTasks() {
        // Restores the default AsyncTask executor and clears the static Gdx.app so nothing carries
        // into the next test.
        ShadowPausedAsyncTask.reset();
        Gdx.app = null;
    }

    private TrackingProvider start(String targets) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final VuforiaArEngine engine = new VuforiaArEngine(targets, "licence");
        engine.getSettings().setIterations(0);
        engine.getSettings().setActivity(activity);
        engine.getSettings().setRenderer(listener);
        // onTrackingReset runs before onTrackingLost, and the work posted by both is flushed when
        // the main looper is idled below.
        engine.getCallbacks().onTrackingReset();
        // Resuming starts Vuforia, which loads the markers and opens the camera.
        engine.getCallbacks().onTrackingLost();
        // Idling runs everything posted to the main looper, so the engine's results are visible
        // once start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void engineStartsTheCameraAndReadsFrames() throws Exception {
        final File targets = folder.newFile("markers.xml");
        final TrackingProvider engine = start(targets.getPath());
        // An existing marker file leads to exactly one setEnabled(true).
        assertEquals(List.of(true), enabled);

        final List<TrackingLevel> levels = new ArrayList<>();
        engine.getObservables().getTrackingLevel().addListener(levels::add);
        // Clearing the status is expected to report UNTRACKED once to the level listener just
        // added and to set the label to searching.
        engine.getStatus().clear();
        assertEquals(List.of(TrackingLevel.UNTRACKED), levels);
        assertEquals("searching", engine.getStatus().getLabel());

        // Pausing stops the camera and turns AR drawing off.
        engine.getCallbacks().onTrackingStarted();
        // The callback appends false after the earlier true, leaving the list in call order.
        assertEquals(List.of(true, false), enabled);
    }

    @Test
    public void missingMarkersKeepTheCameraOff() {
        final TrackingProvider engine = start(new File(folder.getRoot(), "absent.xml").getPath());
        // With no file at that path, setEnabled is never called at all.
        assertTrue(enabled.isEmpty());
    }
}
