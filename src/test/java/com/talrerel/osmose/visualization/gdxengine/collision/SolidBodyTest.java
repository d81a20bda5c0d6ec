package com.talrerel.osmose.visualization.gdxengine.collision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.scene.assets.SceneAssetManager;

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

    @Test
    public void moveIntoAnotherItemStopsAgainstIt() {
        HeadlessGdx.start();
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        AssetCleanup.secondaryAssets = assets;
        assets.load(BOX, BoundedModel.class);
        assets.finishLoading();
        VisualizationScreen.setSampleCount(SnapMode.BOUNDING_BOX);

        final Furniture2 fixed = box(1L, 0);
        final Furniture2 moved = box(2L, 400);

        // a free move towards the other item
        assertFalse(moved.moveWithCollisions(new Vector3(-100, 0, 0), true, SnapMode.BOUNDING_BOX, null));
        assertEquals(300f, moved.position.x, 1e-3f);
        // a move that would end inside the other item is pushed back against its side (100), with
        // the half-unit margin of the penetration
        assertTrue(moved.moveWithCollisions(new Vector3(-250, 0, 0), true, SnapMode.BOUNDING_BOX, null));
        assertEquals(100.5f, moved.position.x, 1e-3f);
        assertFalse(moved.getShape().overlapsConvex(fixed.getShape(), false));

        fixed.dispose2();
        moved.dispose2();
        VisualizationScreen.setSampleCount(SnapMode.NONE);
        assets.dispose();
    }

    @Test
    public void hullMoveIntoAnotherItemStopsAgainstItsSide() {
        HeadlessGdx.start();
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        AssetCleanup.secondaryAssets = assets;
        assets.load(BOX, BoundedModel.class);
        assets.finishLoading();
        // the hulls are read from the box's vertices (8 floats each)
        VisualizationScreen.setSampleCount(SnapMode.CONVEX_HULL);

        final Furniture2 fixed = box(1L, 0);
        final Furniture2 moved = box(2L, 400);
        final boolean stopped = moved.moveWithCollisions(new Vector3(-350, 0, 0), true, SnapMode.CONVEX_HULL, null);
        final Vector3 at = moved.position.cpy();

        fixed.dispose2();
        moved.dispose2();
        VisualizationScreen.setSampleCount(SnapMode.NONE);
        assets.dispose();
        assertTrue(stopped);
        assertEquals(new Vector3(100.5f, 0, 0), at);
    }
}
