package com.talrerel.osmose.visualization.gdxengine.screen;

import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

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

    private void switchTo(final RenderMode mode) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger resets = new AtomicInteger();
        EngineCommands.setRenderMode(done::countDown, e -> { throw new AssertionError(e); }, mode, resets::incrementAndGet);
        engine.frames(3);
        assertTrue("switch to " + mode + " completes", done.await(5, TimeUnit.SECONDS));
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
}
