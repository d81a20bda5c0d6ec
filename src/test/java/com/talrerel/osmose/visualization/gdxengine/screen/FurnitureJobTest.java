/*
 * Loads models into a headless engine in viewer mode through EngineCommands.addImage, using model
 * and data files read from the test resource directory. A cupboard, a shelf accessory and a shade
 * go through one call. The test checks the cupboard's placement, points of interest, label, the
 * shelf's parent and the shade's colour, then unloads the cupboard with showInstance. The second
 * test sends a shelf whose furniture id is not in the scene and checks that the cupboard still
 * loads and no error is reported. run() turns either callback into a blocking wait and rethrows
 * any reported error.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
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

/** A furniture with its points of interest, accessory and shade loaded, then unloaded, through EngineCommands. */
public class FurnitureJobTest {

    private HeadlessEngine engine;
    private File dir;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
        // The resource is turned into a File through its URI, so the resources must sit in a
        // directory on disk rather than inside a jar.
        dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    /**
     * Both startTime and endTime are set to the given id; a null data name gives the model no data
     * file.
     */
    private Model3D<File> model(final String file, final String data, final Model3D.Type type, final long id) {
        final Model3D<File> model = new Model3D<>(new File(dir, file), data == null ? null : new File(dir, data), type);
        model.startTime = id;
        model.endTime = id;
        return model;
    }

    /**
     * Blocks until addImage reports success or failure, counting down in both cases, and waits at
     * most 5 s. An error is rethrown as an AssertionError, so a test passes only when the load
     * reports none.
     */
    private void run(final List<Model3D<File>> models) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        EngineCommands.addImage(models, false, done::countDown, e -> { error.set(e); done.countDown(); });
        engine.frames(3);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
    }

    @Test
    public void furnitureWithPoisAccessoryAndShadeLoadsAndUnloads() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final List<Model3D<File>> models = new ArrayList<>();
        models.add(model("box.g3dj", "cupboard.json", Model3D.Type.furniture, 1L));
        // a shelf whose data file fits the cupboard's "top" anchor
        final Model3D<File> shelf = model("box.g3dj", "shelf.json", Model3D.Type.accessory, 2L);
        // lastUpdate 1 matches the cupboard's id. In the second test the value 9 stands for a
        // furniture that is not loaded.
        shelf.lastUpdate = 1L;
        models.add(shelf);
        final Model3D<File> shade = model("shade.g3dj", null, Model3D.Type.shade, 1L);
        shade.lastUpdate = 1L;
        // -1: the shade goes to the furniture itself, not to one of its accessories
        shade.endTime = -1L;
        models.add(shade);
        run(models);

        final Furniture2 cupboard = scene.sceneModel.findItemById(1L);
        assertNotNull(cupboard);
        // the box model is moved so that its base centre is the furniture's origin
        final com.badlogic.gdx.math.Vector3 base = cupboard.getModel().getBounds().getBottomCenter();
        // Only x and z are compared: the base centre must lie over the furniture's origin
        // horizontally.
        assertEquals(cupboard.getWorldPosition().x, base.x, 1e-3f);
        assertEquals(cupboard.getWorldPosition().z, base.z, 1e-3f);
        assertEquals(1, cupboard.getPois().size);
        assertEquals(1, cupboard.getLabels().size);
        // The shelf, found by id 2 inside the cupboard, must have the cupboard as its parent.
        assertSame(cupboard, cupboard.findById(2L).parent);
        // the shade colours the model's "Body" material
        final com.badlogic.gdx.graphics.g3d.Material body =
                cupboard.getModel().children.first().getModelInstance().materials.first();
        // The shade's effect is read as the red channel of the first material's diffuse colour on
        // the model's first child.
        assertEquals(0.4f, ((com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute)
                body.get(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.Diffuse)).color.r, 1e-6f);

        final CountDownLatch unloaded = new CountDownLatch(1);
        // Id 1 with -1 and false removes the cupboard; the error callback throws, and the latch
        // waits for completion.
        EngineCommands.showInstance(null, 1L, -1L, false, unloaded::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        assertTrue(unloaded.await(5, TimeUnit.SECONDS));
        assertNull(scene.sceneModel.findItemById(1L));
    }

    @Test
    public void accessoryWithoutItsFurnitureDoesNotStopTheLoad() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final List<Model3D<File>> models = new ArrayList<>();
        models.add(model("box.g3dj", "cupboard.json", Model3D.Type.furniture, 1L));
        // a shelf for a furniture that is not in the scene
        final Model3D<File> shelf = model("box.g3dj", "shelf.json", Model3D.Type.accessory, 2L);
        shelf.lastUpdate = 9L;
        models.add(shelf);
        run(models);

        // Reaching this line already means run() saw no error from the orphan shelf; the cupboard
        // must still be in the scene.
        assertNotNull(scene.sceneModel.findItemById(1L));
    }
}
