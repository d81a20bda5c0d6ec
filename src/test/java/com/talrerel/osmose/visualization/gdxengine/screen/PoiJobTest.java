package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The selected item: its dimensions overlay, and its points of interest opened on screen. */
public class PoiJobTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    private void tap(final VisualizationScreen scene, final int x, final int y) throws Exception {
        final java.lang.reflect.Field field = VisualizationScreen.class.getDeclaredField("inputMultiplexer");
        field.setAccessible(true);
        final InputProcessor input = (InputProcessor) field.get(scene);
        engine.onGlThread(() -> {
            input.touchDown(x, y, 0, 0);
            input.touchUp(x, y, 0, 0);
        });
        engine.frames(3);
    }

    @Test
    public void selectedItemGetsItsDimensionsAndItsPoisOnScreen() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
        final Model3D<File> box = new Model3D<>(new File(dir, "box.g3dj"), new File(dir, "cupboard.json"), Model3D.Type.furniture);
        box.startTime = 7L;
        final CountDownLatch loaded = new CountDownLatch(1);
        EngineCommands.addImage(Collections.singletonList(box), false, loaded::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        final Furniture2 item = scene.sceneModel.findItemById(7L);

        final Vector3 centre = scene.cameraRig.perspectiveCamera.project(item.getWorldBounds().getCenter(new Vector3()));
        tap(scene, (int) centre.x, Gdx.graphics.getHeight() - (int) centre.y);

        // the dimensions overlay measures the selected item
        EngineCommands.showConfiguration(e -> { throw new AssertionError(e); }, 7L, true);
        engine.frames(3);
        assertSame(item, scene.sceneModel.connector.model);

        // its points of interest and info points open, each at its projected place on screen
        EngineCommands.highlightConfiguration(e -> { throw new AssertionError(e); }, 7L, true);
        engine.frames(200);
        assertTrue(item.poisVisible);
        assertTrue(item.labelsVisible);
        final BasePointRepresentation poi = item.getPois().first();
        assertTrue(poi.visible2);
        assertEquals(1f, poi.scale2, 0f);
        final Vector3 expected = scene.cameraRig.perspectiveCamera.project(poi.getWorldPosition().cpy());
        assertEquals(new Vector2(expected.x, expected.y), poi.getProjected());
        assertTrue(poi.getProjected().x > 0 && poi.getProjected().x < Gdx.graphics.getWidth());
        assertTrue(poi.getProjected().y > 0 && poi.getProjected().y < Gdx.graphics.getHeight());
    }
}
