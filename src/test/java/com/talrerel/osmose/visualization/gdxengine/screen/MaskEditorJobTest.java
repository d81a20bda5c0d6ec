/*
 * Drives the mask editor from start to finish. Before each test the engine is switched to editor
 * mode and the FilledEditorMode is taken from the screen context. The test loads a 200 x 100
 * photo, taps three points, drags one, undoes and redoes, asks for the mask and clears. Touches go
 * straight to the editor on the GL thread. Undo, redo, clear and the mask request go through
 * EngineCommands and are checked after frames are run. Results come back through the editor-state
 * and mask-result listeners.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledEditorMode;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledShapeEvent;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener.GesturePhase;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The mask editor over a photo, driven as the app drives it: mode switch, photo, touches, undo,
 * redo, clear and the mask handed back, all through EngineCommands on the running engine.
 */
public class MaskEditorJobTest {

    private HeadlessEngine engine;
    private FilledEditorMode editor;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
        // The latch is counted down by the mode switch's success callback. Awaiting it for up to 5
        // seconds ensures the switch is done before textureStore is read.
        final CountDownLatch switched = new CountDownLatch(1);
        EngineCommands.setRenderMode(switched::countDown, e -> { throw new AssertionError(e); },
                RenderMode.RENDER_MODE_EDITOR, () -> { });
        engine.frames(3);
        assertTrue(switched.await(5, TimeUnit.SECONDS));
        editor = CommandFactory.instance.context.textureStore;
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    /** The 200 x 100 photo fills the 320 x 240 screen's width: it is drawn 1.6 times larger, 40 px up. */
    private void tap(final int x, final int y) throws Exception {
        // A touchDown and a touchUp at the same spot make one tap, run on the GL thread.
        engine.onGlThread(() -> {
            editor.touchDown(x, y, 0, 0);
            editor.touchUp(x, y, 0, 0);
        });
    }

    private String shape() {
        // Returns the shape as text: each point is written x:y in photo pixels and followed by a
        // semicolon, and an empty shape gives an empty string.
        return editor.view.overlay.describe();
    }

    @Test
    public void pointsAreAddedDraggedUndoneAndTheMaskIsHandedBack() throws Exception {
        final AtomicReference<GesturePhase[]> buttons = new AtomicReference<>();
        final AtomicReference<FilledShapeEvent> result = new AtomicReference<>();
        EngineCommands.observeEditorStates().addListener(buttons::set);
        EngineCommands.observeMaskResults().addListener(result::set);

        EngineCommands.addImage(new Pixmap(200, 100, Pixmap.Format.RGBA8888), "");
        engine.frames(3);

        tap(40, 160);
        tap(280, 160);
        tap(160, 60);
        // With the 1.6 scale, screen (40, 160) gives x = 40 / 1.6 = 25 and y = 100 - (160 - 40) /
        // 1.6 = 25. Screen (160, 60) gives x = 100 and y = 100 - 20 / 1.6 = 87.5, which is written
        // as 87.0.
        assertEquals("25.0:25.0;175.0:25.0;100.0:87.0;", shape());
        // After three points the published buttons are undo, clear all and validate, in that
        // order.
        assertArrayEquals(new GesturePhase[] {GesturePhase.UNDO, GesturePhase.CLEAR_ALL, GesturePhase.VALIDATE}, buttons.get());

        // drag the first point 20 px to the right: 12.5 photo pixels
        engine.onGlThread(() -> {
            editor.touchDown(40, 160, 0, 0);
            editor.touchDragged(60, 160, 0);
            editor.touchUp(60, 160, 0, 0);
        });
        // 25 + 12.5 = 37.5 is written as 37.0, and the other two points stay where they were.
        assertEquals("37.0:25.0;175.0:25.0;100.0:87.0;", shape());

        EngineCommands.undoDrawing();
        engine.frames(3);
        // One undo reverts the whole drag (down, dragged, up) as a single step.
        assertEquals("25.0:25.0;175.0:25.0;100.0:87.0;", shape());
        EngineCommands.redoDrawing();
        engine.frames(3);
        assertEquals("37.0:25.0;175.0:25.0;100.0:87.0;", shape());

        // the mask is asked for, and handed back at the next frame
        EngineCommands.addHelper();
        engine.frames(3);
        final FilledShapeEvent mask = result.get();
        assertNotNull(mask);
        // The event carries the same point text as shape(), and a mask as wide as the photo.
        assertEquals("37.0:25.0;175.0:25.0;100.0:87.0;", mask.polylines);
        assertEquals(200, mask.mask.getWidth());
        // The point (100, 40) lies within the three points and reads black; (5, 95) lies left of
        // them and reads white.
        assertEquals(Color.rgba8888(Color.BLACK), mask.mask.getPixel(100, 40));
        assertEquals(Color.rgba8888(Color.WHITE), mask.mask.getPixel(5, 95));

        EngineCommands.clearDrawing();
        engine.frames(3);
        assertEquals("", shape());
    }
}
