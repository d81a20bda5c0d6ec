/*
 * Checks render-mode switching on a headless viewer engine that is started fresh before each test
 * and stopped after it. switchTo sends a mode change through EngineCommands, renders frames and
 * waits on a latch for the success callback; any error callback fails the test. It also counts how
 * often the task passed with the switch runs. One test walks seven modes and checks the mode
 * manager, three editor flags and the 3D touch controller after each one. The other test loads a
 * box, goes to the white-page editor and back, then taps the item and expects it selected.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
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
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RenderModeSwitchTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    /**
     * Frames are rendered before awaiting so the queued command gets to run. The await fails the
     * test if success has not arrived within five seconds.
     */
    private void switchTo(final RenderMode mode) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger resets = new AtomicInteger();
        // The error callback throws, so an engine error surfaces as an AssertionError on whichever
        // thread reports it.
        EngineCommands.setRenderMode(done::countDown, e -> { throw new AssertionError(e); }, mode, resets::incrementAndGet);
        engine.frames(3);
        assertTrue("switch to " + mode + " completes", done.await(5, TimeUnit.SECONDS));
        // Three more frames are given before the reset count is read.
        engine.frames(3);
        // The task given with the switch is reset once the engine reaches a consistent state.
        if (mode != RenderMode.RENDER_MODE_AR) {
            assertEquals(1, resets.get());
        }
    }

    /** Job 2: each mode switch reaches the mode manager, the editors and the scene input. */
    @Test
    public void switchesEveryModeAndTheSceneFollows() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        // Each switch starts from the previous mode, beginning in the engine's viewer mode and
        // ending in viewer again, which the check after the loop relies on.
        for (final RenderMode mode : new RenderMode[]{RenderMode.RENDER_MODE_AR, RenderMode.RENDER_MODE_FREEZE,
                RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER, RenderMode.RENDER_MODE_EDITOR, RenderMode.RENDER_MODE_LINE_EDITOR,
                RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR, RenderMode.RENDER_MODE_VIEWER}) {
            switchTo(mode);
            assertEquals(mode, scene.renderModeManager.controller);
            // Exactly the editor of the mode takes the touches.
            assertEquals(mode == RenderMode.RENDER_MODE_EDITOR, scene.textureStore.active);
            assertEquals(mode == RenderMode.RENDER_MODE_LINE_EDITOR, scene.materialLibrary.active);
            assertEquals(mode == RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR, scene.shaderCache.active);
            // The 3D touch tools work outside the 2D editors only.
            assertEquals(!mode.is2DEditor(), scene.renderController.enabled);
        }
        assertFalse(scene.renderModeManager.controller.is2DEditor());
    }

    /** Back in the viewer from the white page's editor, the item is shown and touched again, its points still hidden. */
    @Test
    public void theViewerShowsAndTouchesItsItemAgainAfterTheWhitePage() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
        // The startTime set on the next line is the id that findItemById(7L) looks up below.
        final Model3D<File> box = new Model3D<>(new File(dir, "box.g3dj"), new File(dir, "cupboard.json"), Model3D.Type.furniture);
        box.startTime = 7L;
        final CountDownLatch loaded = new CountDownLatch(1);
        EngineCommands.addImage(Collections.singletonList(box), false, loaded::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        final Furniture2 item = scene.sceneModel.findItemById(7L);

        switchTo(RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR);
        // In the white-page editor the item is hidden.
        assertFalse(item.shown);
        switchTo(RenderMode.RENDER_MODE_VIEWER);
        assertTrue(item.shown);
        // Back in the viewer, the first point and first label of the item must still be hidden
        // while the item itself shows.
        assertFalse(item.getPois().first().shown);
        assertFalse(item.getLabels().first().shown);
        // Camera.project gives screen coordinates with y counted from the bottom, while taps count
        // y from the top, so y is flipped against the screen height.
        final Vector3 centre = scene.cameraRig.perspectiveCamera.project(item.getWorldBounds().getCenter(new Vector3()));
        engine.tap(scene, (int) centre.x, Gdx.graphics.getHeight() - (int) centre.y);
        // contains with true compares by identity, so the exact item instance must be in the
        // selection.
        assertTrue(scene.sceneModel.swapper.selection.nodes.contains(item, true));
    }
}
