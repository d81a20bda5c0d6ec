package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.utils.LongArray;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.models.exceptions.FurnitureNotFoundException;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NotificationTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1 | 8);
        engine.frames(3);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    /** Job 7: a failing command reaches the caller's error listener and is undone. */
    @Test
    public void failureGoesToTheErrorListener() throws Exception {
        final AtomicReference<Exception> error = new AtomicReference<>();
        final AtomicReference<Exception> bus = new AtomicReference<>();
        EngineCommands.observeExceptions().addListener(bus::set);
        // Capturing a pose is refused outside AR following.
        EngineCommands.takeCapture(error::set);
        engine.frames(3);
        assertNotNull(error.get());
        assertEquals("Not in AR Following mode", error.get().getMessage());
        // It went to the caller only.
        assertEquals(null, bus.get());
    }

    /** Job 7: without an error listener, the failure is published on the exception bus. */
    @Test
    public void failureWithoutListenerGoesToTheBus() throws Exception {
        final AtomicReference<Exception> bus = new AtomicReference<>();
        EngineCommands.observeExceptions().addListener(bus::set);
        EngineCommands.applyRotation(null, true, 4242L, 0L);
        engine.frames(3);
        assertTrue(String.valueOf(bus.get()), bus.get() instanceof FurnitureNotFoundException);
    }

    /** Job 7: model transforms and the selection are published to observers. */
    @Test
    public void modelChangesAndSelectionsArePublished() throws Exception {
        final AtomicReference<LongArray> selection = new AtomicReference<>();
        EngineCommands.observeSelections().addListener(selection::set);
        // The selection is a held value: a new observer gets it at once, -1 for nothing selected.
        assertNotNull(selection.get());
        assertEquals(-1L, selection.get().first());

        final AtomicReference<ItemManager.TransformEvent> transforms = new AtomicReference<>();
        EngineCommands.observeTransformations().addListener(transforms::set);
        // Resetting the single item publishes its transform, keyed by serial id, as a
        // configuration move (parent id -1).
        EngineCommands.clearScene();
        engine.frames(3);
        assertNotNull(transforms.get());
        assertEquals(-1L, transforms.get().parentId);
        final Furniture2 table = CommandFactory.instance.context.sceneModel.items.first();
        assertTrue(transforms.get().transformations.containsKey(table.getSerialId()));
    }
}
