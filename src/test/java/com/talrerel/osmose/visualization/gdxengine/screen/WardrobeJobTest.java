/*
 * Builds a wardrobe and a door on it in one addInteractiveImage call on a fresh headless viewer
 * engine, then checks the scene. The wardrobe is a profile outline with four part outlines and
 * scales 2000, 2400 and 600. The door is an accessory model with its own anchor file. The error
 * callback stores the exception and also releases the latch, so a failure ends the wait at once
 * and is rethrown after it. The checks find id 10 as a ProfileScene with two female layout items,
 * and id 11 under it as a CupboardDoor parented to it.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.b.room.CupboardDoor;
import com.talrerel.osmose.visualization.gdxengine.b.room.ProfileScene;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ExtendedModel3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The sliding-wardrobe builder driven as the app drives it: a profile, then a door on it. */
public class WardrobeJobTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    @Test
    public void wardrobeIsBuiltFromItsOutlinesAndTakesADoor() throws Exception {
        // The scene comes from CommandFactory, which the engine started in @Before has filled in.
        final VisualizationScreen scene = CommandFactory.instance.context;
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine/profile").toURI());
        final ExtendedModel3D<File> wardrobe = new ExtendedModel3D<>(new File(dir, "P_OPM_Aci_p2000.param"),
                new File(dir, "cupboard.anchor.json"), Model3D.Type.furniture);
        final Array<File> parts = new Array<>();
        // The four part outlines are passed to the wardrobe as its items, in this order.
        for (String name : new String[] {"P_OPM_Aci_railbas_V02", "P_OPM_Aci_railhaut", "P_OPM_Aci_traverse10mm_V01", "P_OPM_Aci_H_PVC"}) {
            parts.add(new File(dir, name + ".param"));
        }
        wardrobe.setItems(parts);
        wardrobe.setScaleX(2000);
        wardrobe.setScaleY(2400);
        wardrobe.setScaleZ(600);
        wardrobe.index = 2;
        // startTime 10 is the id looked up after the build.
        wardrobe.startTime = 10L;
        final ExtendedModel3D<File> door = new ExtendedModel3D<>(new File(dir, "door_plein.g3dj"),
                new File(dir, "door.anchor.json"), Model3D.Type.accessory);
        // The door's lastUpdate equals the wardrobe's startTime, 10, and its startTime 11 is the
        // id found under the wardrobe.
        door.lastUpdate = 10L;
        door.startTime = 11L;
        door.endTime = 11L;
        door.name = "";
        // The wardrobe comes first in the list, ahead of the door.
        final List<ExtendedModel3D<File>> models = new ArrayList<>();
        models.add(wardrobe);
        models.add(door);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        EngineCommands.addInteractiveImage(models, done::countDown, e -> { error.set(e); done.countDown(); });
        engine.frames(3);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Because an error also releases the latch, a passed await alone does not mean success, so
        // the stored error is checked.
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }

        final Furniture2 built = scene.sceneModel.findItemById(10L);
        assertTrue(built instanceof ProfileScene);
        assertEquals(2, built.getLayout().femaleItems.size);
        // the door hangs on the wardrobe, on the first door anchor
        final Furniture2 hung = built.findById(11L);
        assertTrue(hung instanceof CupboardDoor);
        assertSame(built, hung.parent);
    }
}
