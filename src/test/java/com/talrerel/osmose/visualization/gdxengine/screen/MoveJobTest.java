/*
 * Checks the move, rotate and raise tools, the arrow move of wall items, and where the offset
 * panel sits, with a fresh HeadlessEngine for each test. Tools are reached through the
 * TouchInputHandler of the screen context and are called on the GL thread. loadBoxes loads two box
 * items with ids 7 and 8 through one EngineCommands call and waits on a latch. The two collision
 * tests turn on bounding-box snapping, one before loading and one after. Both expect a move that
 * would overlap to stop with the centres 100.5 apart.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputHandler;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.toolbar.FloatingToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The engine's move, rotate and raise tools on a loaded item, with physics on. */
public class MoveJobTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    /** Loads two boxes, 7 and 8, side by side. */
    private void loadBoxes() throws Exception {
        // File(URI) accepts only file: URIs, so this lookup needs the resources to sit in a folder
        // rather than inside a jar.
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
        final List<Model3D<File>> boxes = new ArrayList<>();
        for (long id = 7; id <= 8; id++) {
            final Model3D<File> box = new Model3D<>(new File(dir, "box.g3dj"), null, Model3D.Type.furniture);
            // The loop value goes into startTime, and the tests later find the items with
            // findItemById using the same 7 and 8.
            box.startTime = id;
            boxes.add(box);
        }
        final CountDownLatch loaded = new CountDownLatch(1);
        // One latch is enough because both boxes go in a single addImage call that has one success
        // callback.
        EngineCommands.addImage(boxes, false, loaded::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        // The wait comes after the frames, so the boxes are in the scene before any test looks
        // them up.
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void toolsMoveRotateAndRaiseWithoutOverlap() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        // Snapping is set before the load in this test; the physics test sets it after.
        EngineCommands.setIndex(e -> { throw new AssertionError(e); }, SnapMode.BOUNDING_BOX);
        loadBoxes();
        final Furniture2 moved = scene.sceneModel.findItemById(7L);
        final Furniture2 other = scene.sceneModel.findItemById(8L);
        final TouchInputHandler tools = scene.renderController;
        // The target is 0.8 of the way from moved's centre to other's centre, close enough that
        // the uncorrected move would end inside the other box.
        final Vector3 towards = other.position.cpy().sub(moved.position).scl(0.8f);

        engine.onGlThread(() -> tools.navigationTool.moveSelection(moved, towards, SnapMode.BOUNDING_BOX));
        // the item would end inside the other one: it is pushed back against its side, with the
        // half-unit margin of the penetration
        assertEquals(100.5f, moved.position.dst(other.position), 1e-2f);
        // Beyond the distance check, overlapsConvex confirms that the corrected place leaves no
        // overlap.
        assertFalse(moved.getShape().overlapsConvex(other.getShape(), false));

        final Array<Furniture2> group = Array.with(moved);
        // The group holds only the moved box, which is turned 45 degrees about its own centre with
        // no snapping.
        engine.onGlThread(() -> tools.selectionTool.rotateGroup(group, 45f, Model3D.Orientation.floor, SnapMode.NONE, false,
                moved.getCenter()));
        assertEquals(45f, moved.rotation.getAngleAround(Vector3.Y), 1e-2f);

        engine.onGlThread(() -> tools.zoomTool.moveElement(moved, new Vector3(0, 300, 0), Model3D.Orientation.floor, SnapMode.NONE));
        assertEquals(300f, moved.position.y, 1e-3f);
    }

    @Test
    public void arrowMovesEveryWallItemOfTheSelectionTheSameWay() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        loadBoxes();
        final Furniture2 first = scene.sceneModel.findItemById(7L);
        final Furniture2 second = scene.sceneModel.findItemById(8L);
        // The x positions before the move are kept so the test can compare how far each item
        // travels.
        final float firstX = first.position.x;
        final float secondX = second.position.x;
        engine.onGlThread(() -> {
            first.orientation = Model3D.Orientation.wall;
            second.orientation = Model3D.Orientation.wall;
            // The container is refilled with just the two wall items, so the arrow move acts on
            // both of them and on nothing else.
            scene.sceneModel.container.clear();
            scene.sceneModel.container.add(first);
            scene.sceneModel.container.add(second);
            // With the camera looking down -Z, a move of (5, 0) is expected to change world x by
            // 5. The sign is not checked, hence Math.abs.
            scene.cameraRig.perspectiveCamera.direction.set(0, 0, -1);
            scene.renderController.navigationTool.moveBySelection(new Vector2(5, 0), true);
        });
        assertEquals(5f, Math.abs(first.position.x - firstX), 1e-3f);
        // The second item must travel exactly as far, in the same direction, as the first.
        assertEquals(first.position.x - firstX, second.position.x - secondX, 1e-3f);
    }

    @Test
    public void physicsTurnedOnAfterLoadingMakesTheItemsCollide() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        loadBoxes();
        final Furniture2 moved = scene.sceneModel.findItemById(7L);
        final Furniture2 other = scene.sceneModel.findItemById(8L);
        EngineCommands.setIndex(e -> { throw new AssertionError(e); }, SnapMode.BOUNDING_BOX);
        engine.frames(3);
        final Vector3 towards = other.position.cpy().sub(moved.position).scl(0.8f);
        engine.onGlThread(() -> scene.renderController.navigationTool.moveSelection(moved, towards, SnapMode.BOUNDING_BOX));
        // The same distance as in the first test, although snapping was turned on after the boxes
        // were loaded.
        assertEquals(100.5f, moved.position.dst(other.position), 1e-2f);
    }

    @Test
    public void offsetColumnAtTheFootOfTheScreenStopsWhereTheCrossDoes() throws Exception {
        final TouchInputHandler tools = CommandFactory.instance.context.renderController;
        final float[] y = new float[2];
        engine.onGlThread(() -> {
            // the ruler below the screen: the offset panel is held at the screen's foot
            ((FloatingToolbar) tools.overlay).setPosition(20, -1000);
            tools.hudOverlay.setToolType(TouchInputHandler.ToolMode.NAVIGATE);
            // The panel's y is read in NAVIGATE and then in SELECT mode, and is stored in the
            // array so the assert can run off the GL thread.
            y[0] = tools.hudOverlay.getY();
            tools.hudOverlay.setToolType(TouchInputHandler.ToolMode.SELECT);
            y[1] = tools.hudOverlay.getY();
        });
        // the column (increase, spacer, decrease) is three rows high, as the cross is
        assertEquals(y[0], y[1], 0f);
    }
}
