package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.shader.FilterShader;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LookTest {

    /** Job 5: filter preset, contrast, luminosity, saturation, quality and opacity reach the renderer. */
    @Test
    public void lookSettingsReachTheRenderer() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 8);
        try {
            engine.frames(3);
            final VisualizationScreen scene = CommandFactory.instance.context;
            final SceneRenderer renderer = SceneRenderer.getInstance();

            // Filter on, with antialiasing and the grayscale preset.
            EngineCommands.setAntialiasing(e -> { throw new AssertionError(e); }, true, true, FilterShader.Preset.GRAYSCALE);
            engine.frames(3);
            assertTrue(VisualizationScreen.isOverlayEnabled());
            assertNotNull(scene.overlay);
            assertTrue(scene.overlay.antialiasingEnabled);
            assertFalse(scene.overlay.cartoonEnabled);

            EngineCommands.setSpeed(1.4f);      // contrast
            EngineCommands.setScale(0.8f);      // luminosity
            EngineCommands.setAutoRotationSpeed(0.5f);    // saturation
            EngineCommands.setIndex(SceneRenderer.Quality.QUALITY_MEDIUM);
            EngineCommands.setPosition(new Vector3(1f, -1f, 0f));
            engine.frames(3);
            assertEquals(1.4f, renderer.scaleX, 0f);
            assertTrue(renderer.origin.epsilonEquals(0.8f, 0.8f, 0.8f, 0f));
            assertEquals(0.5f, renderer.scaleY, 0f);
            assertEquals(SceneRenderer.Quality.QUALITY_MEDIUM, renderer.quality);
            assertFalse(renderer.overlays.isEmpty());

            // Opacity on the default table (id -1): its model goes to the renderer's alpha pass.
            assertFalse(renderer.renderables.select(Renderable2::isSelected).iterator().hasNext());
            EngineCommands.applyOpacity(e -> { throw new AssertionError(e); }, true, -1L, -1L);
            engine.frames(3);
            assertTrue(renderer.renderables.select(Renderable2::isSelected).iterator().hasNext());

            // Filter off again: the reset drops the overlay.
            EngineCommands.setAntialiasing(null, false, false, FilterShader.Preset.DEFAULT);
            engine.frames(3);
            assertFalse(VisualizationScreen.isOverlayEnabled());
            assertNull(scene.overlay);
        } finally {
            engine.stop();
        }
    }
}
