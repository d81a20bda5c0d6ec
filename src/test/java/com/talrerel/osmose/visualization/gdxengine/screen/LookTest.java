/*
 * Tests the engine's look settings and floor shading. The first test switches the filter overlay
 * on through EngineCommands, sets contrast, luminosity, saturation, quality and opacity, and steps
 * the engine a few frames after each group of commands. It then reads the results back from the
 * SceneRenderer singleton and from the VisualizationScreen held by CommandFactory, and finally
 * switches the filter off again. The second test wraps the GL20 interface in a recording proxy on
 * the GL thread, draws two floors in one ModelBatch, and checks that both floors' centres reached
 * a glUniform3f call.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.objects.Floor;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.shader.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.shader.SceneShaderProvider;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LookTest {

    /** Job 5: filter preset, contrast, luminosity, saturation, quality and opacity reach the renderer. */
    @Test
    public void lookSettingsReachTheRenderer() throws Exception {
        // Each test builds its own HeadlessEngine and stops it in the finally block, so an assert
        // that fails part way still stops the engine.
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 8);
        try {
            engine.frames(3);
            final VisualizationScreen scene = CommandFactory.instance.context;
            final SceneRenderer renderer = SceneRenderer.getInstance();

            // Filter on, with antialiasing and the grayscale preset.
            EngineCommands.setAntialiasing(e -> { throw new AssertionError(e); }, true, true, FilterShader.Preset.GRAYSCALE);
            // The error handler passed above rethrows as an AssertionError, so a failing
            // antialiasing command fails this test instead of going unnoticed.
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
            // A delta of 0 asks for the very float passed in: contrast 1.4f, set through setSpeed,
            // is read back from scaleX.
            assertEquals(1.4f, renderer.scaleX, 0f);
            // Luminosity 0.8f is expected on all three components of renderer.origin, compared
            // with a tolerance of 0.
            assertTrue(renderer.origin.epsilonEquals(0.8f, 0.8f, 0.8f, 0f));
            assertEquals(0.5f, renderer.scaleY, 0f);
            assertEquals(SceneRenderer.Quality.QUALITY_MEDIUM, renderer.quality);
            // With the filter on, the renderer must hold at least one overlay.
            assertFalse(renderer.overlays.isEmpty());

            // Opacity on the default table (id -1): its model goes to the renderer's alpha pass.
            assertFalse(renderer.renderables.select(Renderable2::isSelected).iterator().hasNext());
            EngineCommands.applyOpacity(e -> { throw new AssertionError(e); }, true, -1L, -1L);
            engine.frames(3);
            assertTrue(renderer.renderables.select(Renderable2::isSelected).iterator().hasNext());

            // Filter off again: the reset drops the overlay.
            EngineCommands.setAntialiasing(null, false, false, FilterShader.Preset.DEFAULT);
            engine.frames(3);
            // Both the static flag and the scene's overlay field are checked, so the reset has to
            // drop the overlay object itself, not only the flag.
            assertFalse(VisualizationScreen.isOverlayEnabled());
            assertNull(scene.overlay);
        } finally {
            engine.stop();
        }
    }

    /** Two gradient floors queued in one batch are each drawn with their own centre. */
    @Test
    public void gradientFloorsInOneBatchKeepTheirOwnCentre() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 8);
        try {
            // Collects args[1] of every glUniform3f call, which is the x of a vec3 uniform, so
            // each floor's centre x (1 or 2) should appear here.
            final List<Float> centres = new ArrayList<>();
            engine.onGlThread(() -> {
                final GL20 gl = Gdx.gl20;
                // Gdx.gl and Gdx.gl20 are both replaced, so code that reads either field goes
                // through the recorder; every call is still forwarded to the saved context gl.
                Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("glUniform3f")) centres.add((Float) args[1]);
                            return method.invoke(gl, args);
                        });
                try {
                    final ModelBatch batch = new ModelBatch(new SceneShaderProvider(new Array<>()));
                    batch.begin(new PerspectiveCamera());
                    // x takes the values 1 and then 2, giving two floors whose centres differ only
                    // in x.
                    for (float x = 1; x <= 2; x++) {
                        // Vector3.Y is copied so that the floor cannot change the shared constant;
                        // each floor gets its own fresh 2 x 2 RGBA8888 texture.
                        final Floor floor = new Floor(Vector3.Y.cpy(), new Texture(new Pixmap(2, 2, Pixmap.Format.RGBA8888)),
                                new Vector3(x, 0, 0), 10f, false);
                        floor.build();
                        batch.render(floor.getModelInstance());
                    }
                    // ModelBatch only queues in render and flushes in end, so both floors are
                    // drawn in one batch, which is the case under test.
                    batch.end();
                } finally {
                    // The real context is restored in finally, so later frames and tests don't run
                    // through the proxy.
                    Gdx.gl = Gdx.gl20 = gl;
                }
            });
            // The list's text is the failure message. If both floors were drawn with the last
            // floor's centre, only 2f would appear.
            assertTrue(centres.toString(), centres.contains(1f) && centres.contains(2f));
        } finally {
            engine.stop();
        }
    }
}
