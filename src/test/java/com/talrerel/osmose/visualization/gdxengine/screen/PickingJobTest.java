/*
 * Loads one box with id 7 and taps the screen projection of its world-bounds centre. It expects
 * the published selection to be just 7 and the scene container to hold the item. A second tap near
 * a corner must clear both the published selection and the swapper's selection. Selections are
 * read from the observeSelections listener after each tap.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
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
import java.util.concurrent.atomic.AtomicReference;

/** A touch on an item selects it; a touch on the empty floor clears the selection. */
public class PickingJobTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    @Test
    public void tapSelectsTheItemAndTapBesideClearsTheSelection() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
        final Model3D<File> box = new Model3D<>(new File(dir, "box.g3dj"), null, Model3D.Type.furniture);
        box.startTime = 7L;
        final CountDownLatch loaded = new CountDownLatch(1);
        // The error callback rethrows as an AssertionError, so a failed load fails the test
        // instead of only timing out on the latch.
        EngineCommands.addImage(Collections.singletonList(box), false, loaded::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        final Furniture2 item = scene.sceneModel.findItemById(7L);
        assertNotNull(item);

        final AtomicReference<LongArray> selection = new AtomicReference<>();
        // The listener is registered after the load, and the test reads it only after each tap.
        EngineCommands.observeSelections().addListener(selection::set);

        // the screen point of the box centre
        final Vector3 centre = scene.cameraRig.perspectiveCamera.project(item.getWorldBounds().getCenter(new Vector3()));
        // Camera.project gives y up from the bottom while the tap takes y from the top, so y is
        // flipped. For example, with a height of 240, a projected y of 100 is tapped at 140.
        engine.tap(scene, (int) centre.x, Gdx.graphics.getHeight() - (int) centre.y);
        assertNotNull(selection.get());
        // The selection must be exactly one id, the box's 7.
        assertEquals(1, selection.get().size);
        assertEquals(7L, selection.get().first());
        // the drag tools work on the same selection
        assertTrue(scene.sceneModel.container.nodes.contains(item, true));

        // a corner of the screen, away from the box
        engine.tap(scene, 2, 2);
        // an empty selection is published as the single id -1
        assertEquals(1, selection.get().size);
        assertEquals(-1L, selection.get().first());
        // Besides the published -1, the swapper's selection must hold no nodes, so the engine's
        // own state is cleared as well.
        assertEquals(0, scene.sceneModel.swapper.selection.nodes.size);
    }
}
