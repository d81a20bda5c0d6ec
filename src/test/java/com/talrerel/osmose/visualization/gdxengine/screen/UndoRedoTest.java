/*
 * Checks that the HUD toolbar's first two buttons undo and redo commands in the command queue. The
 * engine starts with flags 0x10 | 1, and a render-option command adding bit 0x40 is sent through
 * EngineCommands. The toolbar is then found by reflection on the listener's HUD stage. Undo must
 * restore the old flags and move one command from executed to undone, and redo must reverse both.
 * A new command after an undo must leave nothing to redo.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.HudScreen;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.toolbar2.HudToolbar;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class UndoRedoTest {

    /** The toolbar on the stage of the listener's HUD screen. */
    private static HudToolbar findToolbar(final VisualizationListener listener) throws Exception {
        // The HUD screen is read from the private field "textureOverlay" by reflection; renaming
        // that field makes getDeclaredField throw NoSuchFieldException.
        final Field field = VisualizationListener.class.getDeclaredField("textureOverlay");
        field.setAccessible(true);
        final Stage stage = ((HudScreen) field.get(listener)).stage;
        // Only the stage's top-level actors are searched; the first HudToolbar wins, and null is
        // returned when there is none.
        for (final Actor actor : stage.getActors()) {
            if (actor instanceof HudToolbar) {
                return (HudToolbar) actor;
            }
        }
        return null;
    }

    private static void click(final Button button) {
        // The button's centre is converted to stage coordinates, where the events are placed.
        final Vector2 at = button.localToStageCoordinates(new Vector2(button.getWidth() / 2f, button.getHeight() / 2f));
        // A touchDown followed by a touchUp at the same point is what a libGDX ClickListener
        // counts as a click.
        for (final InputEvent.Type type : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
            final InputEvent event = new InputEvent();
            event.setType(type);
            event.setStage(button.getStage());
            event.setStageX(at.x);
            event.setStageY(at.y);
            event.setPointer(0);
            event.setButton(0);
            // fire delivers the event to the button and its ancestors directly, without the
            // stage's hit test.
            button.fire(event);
        }
    }

    /** Job 8: the in-engine toolbar (flag 0x10) undoes and redoes scene commands. */
    @Test
    public void toolbarUndoesAndRedoes() throws Exception {
        final HeadlessEngine engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 0x10 | 1);
        try {
            engine.frames(3);
            final CommandQueue queue = CommandFactory.instance.queue;
            // Flags are saved to compare against. For example, if flags is 0x11, the option
            // command makes it 0x51 and undo must bring it back to 0x11.
            final int flags = VisualizationListener.optionFlags;
            EngineCommands.setRenderOption(flags | 0x40);
            engine.frames(3);
            assertEquals(flags | 0x40, VisualizationListener.optionFlags);
            // The executed count includes the option command, so undo must lower it by exactly
            // one.
            final int executed = queue.executed.size();
            assertTrue(executed > 0);

            final HudToolbar toolbar = findToolbar(engine.listener);
            assertNotNull(toolbar);
            final List<Button> buttons = new ArrayList<>();
            for (final Actor actor : toolbar.getChildren()) {
                if (actor instanceof Button) {
                    buttons.add((Button) actor);
                }
            }
            // Undo, then redo, are the toolbar's first two buttons.
            engine.onGlThread(() -> click(buttons.get(0)));
            assertEquals(flags, VisualizationListener.optionFlags);
            assertEquals(executed - 1, queue.executed.size());
            assertEquals(1, queue.undone.size());

            engine.onGlThread(() -> click(buttons.get(1)));
            assertEquals(flags | 0x40, VisualizationListener.optionFlags);
            assertEquals(executed, queue.executed.size());
            assertTrue(queue.undone.isEmpty());

            // A new command drops what could be redone.
            engine.onGlThread(() -> click(buttons.get(0)));
            EngineCommands.setRenderOption(flags);
            assertTrue(queue.undone.isEmpty());
        } finally {
            engine.stop();
        }
    }
}
