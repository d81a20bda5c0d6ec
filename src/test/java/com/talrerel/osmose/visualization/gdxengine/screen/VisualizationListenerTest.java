package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.graphics.Texture;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VisualizationListenerTest {

    /** Job 1: the engine starts with its assets, renders frames through its layers and stops. */
    @Test
    public void startsRendersAndStops() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderModeManager.RenderMode.RENDER_MODE_VIEWER, 0x10 | 8);
        assertTrue(EngineCommands.isAvailable());
        engine.frames(5);
        // The HUD icons, the toolbar icons of the screen density and the default table were found.
        assertTrue(AssetCleanup.primaryAssets.isLoaded("3d/icons/undo.png", Texture.class));
        assertTrue(AssetCleanup.primaryAssets.isLoaded(VisualizationListener.iconPath + "ic_move.png", Texture.class));
        assertEquals(1, CommandFactory.instance.context.sceneModel.items.size);
        final long rendered = engine.frameCount();
        engine.frames(5);
        assertTrue(engine.frameCount() >= rendered + 5);
        engine.stop();
        // Stopping disposes the scene and the assets.
        assertTrue(AssetCleanup.primaryAssets.getLoadedAssets() == 0);
        assertNull(CommandFactory.instance.context.sceneModel);
    }
}
