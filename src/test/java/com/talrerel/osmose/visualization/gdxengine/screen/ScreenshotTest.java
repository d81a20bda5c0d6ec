/*
 * Starts a headless engine with flags 1 | 8, subscribes to published screenshots and requests one
 * with an info panel headed "Table". It then checks that no error was reported and that the Pixmap
 * matches the engine's width and height. The engine is stopped in finally even when an assertion
 * fails.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.events.Subscription;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ScreenshotTest {

    /** Job 6: a screenshot with its info panel is published to the caller as a Pixmap. */
    @Test
    public void screenshotWithInfoPanelReachesTheCaller() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1 | 8);
        try {
            // Frames are rendered before subscribing so the engine is running when the capture is
            // requested.
            engine.frames(3);
            final AtomicReference<Pixmap> shot = new AtomicReference<>();
            final Subscription subscription = EngineCommands.observeScreenshots().addListener(shot::set);
            final InfoText text = new InfoText();
            text.heading = "Table";
            text.hasHeading = true;
            text.visible = true;
            final AtomicReference<Exception> error = new AtomicReference<>();
            // error::set records any failure, so a null after ten frames means none was reported.
            EngineCommands.captureScreenshot(error::set, text);
            engine.frames(10);
            assertNull(error.get());
            assertNotNull(shot.get());
            // The Pixmap is compared against the engine's own WIDTH and HEIGHT constants, so the
            // capture covers the whole headless screen.
            assertEquals(HeadlessEngine.WIDTH, shot.get().getWidth());
            assertEquals(HeadlessEngine.HEIGHT, shot.get().getHeight());
            subscription.close();
        } finally {
            engine.stop();
        }
    }
}
