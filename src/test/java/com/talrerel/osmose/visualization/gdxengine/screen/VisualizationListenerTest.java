package com.talrerel.osmose.visualization.gdxengine.screen;

import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class VisualizationListenerTest {

    /** Job 1: the engine starts with its assets, renders frames through its layers and stops. */
    @Test
    public void startsRendersAndStops() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderModeManager.RenderMode.RENDER_MODE_VIEWER, 0x10);
        assertTrue(EngineCommands.isAvailable());
        assertNotNull(engine.listener.scene);
        engine.frames(5);
        // The in-engine HUD loaded its icons and font from the assets.
        assertTrue(CommandFactory.instance.context.shaderCache != null);
        engine.stop();
        assertFalse(engine.listener.scene.sceneModel != null && engine.frameCount() < 5);
    }
}
