/*
 * Checks, on a headless engine, how the screen's background renderer and camera follow the render
 * mode. In AR mode the camera-feed plane is built, and the camera moves to the pose a tracker
 * reports. In the freeze and white-page modes a supplied photo becomes the background texture, and
 * the camera copies that photo's pose. Each test reads the screen from the static CommandFactory
 * after the engine is built. It drives the screen through EngineCommands or through tasks run on
 * the render thread, and waits a few frames for them to apply. The engine is stopped in finally,
 * so a failed assertion still disposes it.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.events.Observable;
import com.talrerel.events.ObservableValue;
import com.talrerel.osmose.tracking.TrackingCallbacks;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.tracking.TrackingProvider;
import com.talrerel.osmose.tracking.TrackingSettings;
import com.talrerel.osmose.tracking.TrackingStatus;
import com.talrerel.osmose.visualization.gdxengine.background.SceneComponent;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BackgroundTest {

    /** A tracker that is following, with nothing else to report. */
    private static final class Tracker implements TrackingProvider, TrackingObservables, TrackingStatus {
        /**
         * The only state the tracker keeps, starting at AR_FOLLOWING. The other observable getters
         * return a new empty Observable on each call, so nothing attached to one is seen through a
         * later call.
         */
        final Observable<ArState> arState = new Observable<>(ArState.AR_FOLLOWING);

        @Override public TrackingObservables getObservables() { return this; }
        @Override public TrackingCallbacks getCallbacks() { return null; }
        @Override public TrackingStatus getStatus() { return this; }
        @Override public TrackingSettings getSettings() { return null; }
        @Override public ObservableValue<Float> getXValue() { return new Observable<>(); }
        @Override public ObservableValue<Float> getYValue() { return new Observable<>(); }
        @Override public ObservableValue<Float> getZValue() { return new Observable<>(); }
        @Override public ObservableValue<StabilityState> getStability() { return new Observable<>(); }
        @Override public ObservableValue<DistanceState> getDistanceState() { return new Observable<>(); }
        @Override public ObservableValue<OrientationState> getOrientationState() { return new Observable<>(); }
        @Override public ObservableValue<ArState> getArState() { return arState; }
        @Override public ObservableValue<TrackingLevel> getTrackingLevel() { return new Observable<>(); }
        @Override public int getStatusCode() { return Modes.MODE_SECONDARY; }
        @Override public void clear() { }
        @Override public float getRotationScore() { return 1f; }
        @Override public float getTranslationScore() { return 1f; }
        @Override public int getFrameCount() { return 0; }
        @Override public int getLostFrameCount() { return 0; }
        @Override public float getConfidence() { return 1f; }
        @Override public String getLabel() { return "following"; }
    }

    private static SceneRenderer background(final VisualizationScreen scene) {
        // Returns the first SceneRenderer in the list's order, or null if there is none. With
        // null, the tests fail with a NullPointerException at the first field they read.
        for (final SceneComponent component : scene.extraRenderables) {
            if (component instanceof SceneRenderer) {
                return (SceneRenderer) component;
            }
        }
        return null;
    }

    /** Job 4: in AR the camera-feed plane is built and the camera follows the tracker's pose. */
    @Test
    public void arPlaneFollowsTrackerPose() throws Exception {
        // Flags 0 with the tracker passed as the session, which replaces the listener's own before
        // the engine is created.
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_AR, 0, new Tracker());
        try {
            // Gives the render loop a few frames to build the AR background before it is
            // inspected.
            engine.frames(3);
            final VisualizationScreen scene = CommandFactory.instance.context;
            final SceneRenderer background = background(scene);
            // Runs on the render thread and blocks until done, like setPose below, so the listener
            // is never touched from the test thread.
            engine.onGlThread(() -> engine.listener.setEnabled(true));
            assertNotNull(background.plane);
            assertTrue(background.initialized);
            // The screen's state must match the tracker's starting state, since nothing else
            // changes it here.
            assertEquals(TrackingObservables.ArState.AR_FOLLOWING, scene.currentState);
            // Tracker frame: z up. The engine turns it -90 degrees about X into its y-up frame.
            engine.onGlThread(() -> engine.listener.setPose(100f, 200f, 300f, 0f, 0f, 1f, 0f, 1f, 0f, 0f, 0f, 2f));
            engine.frames(2);
            final PerspectiveCamera camera = scene.cameraRig.perspectiveCamera;
            // Rotating -90 degrees about X maps (x, y, z) to (x, z, -y), so the tracker position
            // (100, 200, 300) must arrive as (100, 300, -200). The failure message prints the
            // actual position.
            assertTrue(camera.position.toString(), camera.position.epsilonEquals(100f, 300f, -200f, 0.01f));
            // With the remaining pose arguments given, the camera ends with +Y up and looking
            // along -Z in the engine frame.
            assertTrue(camera.up.epsilonEquals(0f, 1f, 0f, 0.001f));
            assertTrue(camera.direction.epsilonEquals(0f, 0f, -1f, 0.001f));
        } finally {
            engine.stop();
        }
    }

    /** Job 4: a frozen or white-page photo becomes the background, with its camera pose. */
    @Test
    public void frozenPhotoShowsWithItsPose() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 0);
        try {
            final VisualizationScreen scene = CommandFactory.instance.context;
            final SceneRenderer background = background(scene);
            // Both photo modes go through the same steps on one engine, the second starting from
            // the state the first left.
            for (final RenderMode mode : new RenderMode[]{RenderMode.RENDER_MODE_FREEZE, RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER}) {
                // Null callbacks: the switch is only observed through the frames that follow.
                EngineCommands.setRenderMode(null, null, mode, null);
                engine.frames(3);
                // 64x48 so the texture's width can be told apart from the screen's 320.
                final CameraDirectionData photo = new CameraDirectionData(new Pixmap(64, 48, Pixmap.Format.RGB888));
                photo.position.set(10f, 1500f, 2500f);
                // After nor() the direction is about (0, -0.447, -0.894), since the length of (0,
                // -0.5, -1) is about 1.118. The camera is compared against this normalized vector.
                photo.direction.set(0f, -0.5f, -1f).nor();
                photo.up.set(0f, 1f, 0f);
                photo.fov = 50f;
                final AtomicReference<Exception> error = new AtomicReference<>();
                // error::set records any refusal; it stays null when the pose is accepted.
                EngineCommands.addCameraDirection(error::set, photo);
                engine.frames(3);
                assertNull(error.get());
                assertNotNull(background.texture);
                assertEquals(64, background.texture.getWidth());
                final PerspectiveCamera camera = scene.cameraRig.perspectiveCamera;
                assertTrue(camera.position.epsilonEquals(photo.position, 0.01f));
                assertTrue(camera.direction.epsilonEquals(photo.direction, 0.001f));
            }
            // Outside the photo modes the pose is refused and reported.
            EngineCommands.setRenderMode(null, null, RenderMode.RENDER_MODE_VIEWER, null);
            final AtomicReference<Exception> error = new AtomicReference<>();
            // An empty CameraDirectionData sent in viewer mode must be reported through the error
            // callback.
            EngineCommands.addCameraDirection(error::set, new CameraDirectionData());
            engine.frames(3);
            assertNotNull(error.get());
            // The refused pose must not have pulled the controller into freeze mode.
            assertFalse(scene.renderModeManager.controller == RenderMode.RENDER_MODE_FREEZE);
        } finally {
            engine.stop();
        }
    }
}
