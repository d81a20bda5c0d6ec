package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFraming;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CameraTest {

    private HeadlessEngine engine;
    private VisualizationScreen scene;
    private PerspectiveCamera camera;

    @Before
    public void start() throws Exception {
        // Flag 1: gestures in viewer mode; flag 8: the default table is loaded.
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1 | 8);
        engine.frames(10);
        scene = CommandFactory.instance.context;
        camera = scene.cameraRig.perspectiveCamera;
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    private void drag(final int fromX, final int toX) throws Exception {
        engine.onGlThread(() -> {
            engine.listener.gestureHandler.touchDown(fromX, 100, 0, Input.Buttons.LEFT);
            for (int x = fromX + 10; x <= toX; x += 10) {
                engine.listener.gestureHandler.touchDragged(x, 100, 0);
                engine.listener.gestureHandler.update();
            }
            engine.listener.gestureHandler.touchUp(toX, 100, 0, Input.Buttons.LEFT);
        });
        engine.frames(5);
    }

    /** Job 3: orbit, animated reset, focus on the item, and the zoom limit. */
    @Test
    public void orbitsResetsFocusesAndLimitsZoom() throws Exception {
        assertEquals(1, scene.sceneModel.items.size);
        final CameraFraming framing = scene.cameraController;
        final Vector3 home = new Vector3(camera.position);

        // Orbit: a drag turns the camera around the target.
        drag(60, 200);
        assertFalse(camera.position + " after orbit from " + home, camera.position.epsilonEquals(home, 1f));

        // Reset: the 2 s timeline brings the camera back to the framed pose.
        EngineCommands.clearScene();
        engine.frames(180);
        assertTrue(camera.position + " vs " + framing.position, camera.position.epsilonEquals(framing.position, 5f));

        // Focus on the item: the camera looks at its center from at least minDistance away.
        final Furniture2 item = scene.sceneModel.items.first();
        EngineCommands.highlightConfiguration(e -> { throw new AssertionError(e); }, item.getSerialId(), true);
        engine.frames(180);
        final Vector3 center = item.getBounds().getCenter(new Vector3());
        assertTrue(camera.position.dst(center) >= framing.minDistance - 1f);

        // Zoom: scrolling out stops at the far limit.
        EngineCommands.setLimit(3000f);
        engine.frames(2);
        engine.onGlThread(() -> {
            for (int i = 0; i < 50; i++) {
                engine.listener.gestureHandler.scrolled(0f, 5f);
            }
        });
        engine.frames(2);
        assertEquals(3000f, framing.maxDistance, 0f);
        assertTrue(camera.position.dst(center) <= 3000f + framing.minDistance);
    }
}
