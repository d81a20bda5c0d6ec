package com.talrerel.osmose.visualization.gdxengine.collision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.scene.assets.SceneAssetManager;

import org.junit.After;
import org.junit.Test;

/** Moving an item among others: free moves go through, a move into another item stops against it. */
public class SolidBodyTest {
    private static final String BOX = "com/talrerel/osmose/visualization/gdxengine/box.g3dj";

    private static Furniture2 box(final long id, final float x) {
        final Furniture2 item = new Furniture2(BOX, id);
        item.translate(new Vector3(x, 0, 0), false);
        item.setRegistered(true);
        item.invalidate(true, true);
        return item;
    }

    private SceneAssetManager assets;
    private Furniture2 fixed;
    private Furniture2 moved;

    /** Loads the box, sets the collision mode and places one box at x 0 and one at x 400. */
    private void start(final int mode) {
        HeadlessGdx.start();
        assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        AssetCleanup.secondaryAssets = assets;
        assets.load(BOX, BoundedModel.class);
        assets.finishLoading();
        VisualizationScreen.setSampleCount(mode);
        fixed = box(1L, 0);
        moved = box(2L, 400);
    }

    @After
    public void tearDown() {
        fixed.disposeNode();
        moved.disposeNode();
        VisualizationScreen.setSampleCount(SnapMode.NONE);
        assets.dispose();
    }

    @Test
    public void moveIntoAnotherItemStopsAgainstIt() {
        start(SnapMode.BOUNDING_BOX);

        // a free move towards the other item
        assertFalse(moved.moveWithCollisions(new Vector3(-100, 0, 0), true, SnapMode.BOUNDING_BOX, null));
        assertEquals(300f, moved.position.x, 1e-3f);
        // a move that would end inside the other item is pushed back against its side (100), with
        // the half-unit margin of the penetration
        assertTrue(moved.moveWithCollisions(new Vector3(-250, 0, 0), true, SnapMode.BOUNDING_BOX, null));
        assertEquals(100.5f, moved.position.x, 1e-3f);
        assertFalse(moved.getShape().overlapsConvex(fixed.getShape(), false));
    }

    @Test
    public void aTurnBetweenTwoItemsTurnsOnceByTheAngleItReturns() {
        start(SnapMode.BOUNDING_BOX);
        // gaps of 10 to the item at x 0 and of 5 to a third one at x 215, both hit by a 30 degree turn
        final Furniture2 third = box(3L, 215);
        moved.translate(new Vector3(-290, 0, 0), true);

        final float turned = moved.sweepRotation(Vector3.Y, 30, moved.getShape().getCenter(new Vector3()), Array.with(moved));
        final boolean intoThird = moved.getShape().overlapsConvex(third.getShape(), false);
        third.disposeNode();
        assertEquals(turned, moved.rotation.getAngleAround(Vector3.Y), 1e-3f);
        assertFalse(moved.getShape().overlapsConvex(fixed.getShape(), false));
        assertFalse(intoThird);
    }

    @Test
    public void aCancelledMoveToAPlaceLeavesTheItemWhereItWas() {
        start(SnapMode.BOUNDING_BOX);

        // a move to x 50, inside the other item, is cancelled
        final Vector3 place = new Vector3(50, 0, 0);
        assertTrue(moved.moveWithCollisions(place, false, SnapMode.BOUNDING_BOX, null));
        assertEquals(new Vector3(400, 0, 0), moved.position);
        assertEquals(new Vector3(50, 0, 0), place);
    }

    @Test
    public void anItemTakenOutOfTheRegistryNoLongerStopsAMove() {
        start(SnapMode.BOUNDING_BOX);
        fixed.setRegistered(false);

        assertFalse(moved.moveWithCollisions(new Vector3(-400, 0, 0), true, SnapMode.BOUNDING_BOX, null));
        assertEquals(0f, moved.position.x, 1e-3f);
    }

    @Test
    public void hullMoveIntoAnotherItemStopsAgainstItsSide() {
        // the hulls are read from the box's vertices (8 floats each)
        start(SnapMode.CONVEX_HULL);

        assertTrue(moved.moveWithCollisions(new Vector3(-350, 0, 0), true, SnapMode.CONVEX_HULL, null));
        assertEquals(new Vector3(100.5f, 0, 0), moved.position);
    }

    @Test
    public void hullSearchAfterBoundingBoxModeFindsTheItemNextToIt() {
        // the boxes are placed in bounding-box mode, which builds no hull, 30 apart
        start(SnapMode.BOUNDING_BOX);
        moved.translate(new Vector3(-270, 0, 0), true);
        VisualizationScreen.setSampleCount(SnapMode.CONVEX_HULL);

        assertSame(fixed, moved.findNearest(SceneNodeRegistry.getInstance().listeners, new Vector3(),
                moved.getShape().getDimensionsInto(new Vector3()), new Vector3(), new Vector3(),
                SnapMode.CONVEX_HULL, Model3D.Orientation.floor, new Array<Furniture2>()));
    }

    @Test
    public void snapSearchKeepsTheItemItTouchesOverAFartherOne() {
        start(SnapMode.BOUNDING_BOX);
        // half a unit from the first box, 30 from a third box listed after it
        moved.translate(new Vector3(-299.5f, 0, 0), true);
        final Furniture2 farther = box(3L, 230.5f);

        final Furniture2 nearest = moved.findNearest(SceneNodeRegistry.getInstance().listeners, new Vector3(),
                moved.getShape().getDimensionsInto(new Vector3()), new Vector3(), new Vector3(),
                SnapMode.BOUNDING_BOX, Model3D.Orientation.floor, new Array<Furniture2>());
        farther.disposeNode();
        assertSame(fixed, nearest);
    }

    @Test
    public void hullOfAnItemWithAParentStaysPutWhenRebuilt() {
        start(SnapMode.CONVEX_HULL);
        fixed.translate(new Vector3(0, 0, 1000), false);
        moved.setParent(fixed);
        moved.translate(new Vector3(-100, 0, 0), true);
        final Vector3 centroid = moved.face.getCentroid().cpy();

        moved.update();
        assertEquals(moved.face.getCentroid(), centroid);
    }

    @Test
    public void hullOfAModelMovedAndTurnedInItsItemStaysAtTheModel() {
        start(SnapMode.CONVEX_HULL);
        // the box (0 to 100) moved by 100 along x and turned a quarter about y lies at x 100 to 200
        // and z -100 to 0, as its world bounds say
        fixed.getModel().translate(new Vector3(100, 0, 0), false);
        fixed.getModel().rotate(Vector3.Y.cpy(), 90, false);

        final Vector3 centre = fixed.getIntervals().getCentroid();
        assertEquals(150f, centre.x, 1e-3f);
        assertEquals(-50f, centre.z, 1e-3f);
    }

    @Test
    public void hullOfAnItemTurnedInItsFurnitureStaysAtTheItem() {
        start(SnapMode.CONVEX_HULL);
        // a box item at x 300 turned a quarter about y lies at x 300 to 400 and z -100 to 0
        final Item item = new Item(BOX, "", 3L, 3L);
        fixed.addChild(item);
        item.translate(new Vector3(300, 0, 0), false);
        item.rotate(Vector3.Y.cpy(), 90, false);

        float maxX = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        for (final Vector3 point : fixed.getIntervals().copyPoints()) {
            maxX = Math.max(maxX, point.x);
            minZ = Math.min(minZ, point.z);
        }
        assertEquals(400f, maxX, 1e-3f);
        assertEquals(-100f, minZ, 1e-3f);
    }
}
