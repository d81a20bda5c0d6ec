/*
 * Tests outline reading in three parts. A .param profile is loaded through a SceneAssetManager
 * with OutlineLoader registered for that extension. The static perimeter, mirror and rotate
 * helpers are applied to its points. PathParser is also fed path strings directly. Gdx.files is
 * set once to HeadlessFiles because ClasspathFileHandleResolver creates its handles through
 * Gdx.files.
 */
package com.talrerel.outline.io;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.core.outline.geometry.Symmetry;
import com.talrerel.scene.assets.SceneAssetManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class OutlineLoaderTest {

    @BeforeClass
    public static void files() {
        Gdx.files = new HeadlessFiles();
    }

    @Test
    public void profileLoadsIntoAnOutline() {
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        // The loader is bound to the Outline type for files ending in ".param".
        assets.setLoader(Outline.class, ".param", new OutlineLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        assets.load("com/talrerel/outline/rail.param", Outline.class);
        // finishLoading blocks until the queued asset is loaded.
        assets.finishLoading();
        final Outline outline = assets.get("com/talrerel/outline/rail.param", Outline.class);

        assertEquals("rail", outline.name);
        assertEquals("Alu", outline.materialId);
        // Four corners and the closing point; the curve is read and dropped; y is flipped.
        final Array<Vector3> points = outline.centeredPoints3d;
        assertEquals(5, points.size);
        // Point 0 at (-20,10) and point 2 at (20,-10) make a 40 by 20 rectangle centred on the
        // origin, so the perimeter is 2 × (40 + 20) = 120.
        assertEquals(new Vector3(-20f, 10f, 0f), points.get(0));
        assertEquals(new Vector3(20f, -10f, 0f), points.get(2));
        assertEquals(120f, Outline.perimeterLength(points), 1e-4f);

        // Mirroring about X negates y and keeps the order: (20,-10) becomes (20,10), and the
        // closing point (-20,10) becomes (-20,-10).
        final Array<Vector3> mirrored = Outline.mirror(points, Symmetry.Axis.X);
        assertEquals(new Vector3(20f, 10f, 0f), mirrored.get(2));
        assertEquals(new Vector3(-20f, -10f, 0f), mirrored.get(4));

        // A 90° turn about Z maps (x,y) to (-y,x), so (-20,10) becomes (-10,-20), and the offset
        // then sets z to 5.
        final Array<Vector3> rotated = Outline.rotate(points, new Quaternion(Vector3.Z, 90f), new Vector3(0f, 0f, 5f));
        assertEquals(-10f, rotated.get(0).x, 1e-4f);
        assertEquals(-20f, rotated.get(0).y, 1e-4f);
        assertEquals(5f, rotated.get(0).z, 1e-4f);
    }

    @Test
    public void verticalLineEndsAtItsY() {
        final PathParser parser = new PathParser();
        final PathRecorder recorder = new PathRecorder();
        parser.setListener(recorder);
        // The points run (0,0), then (40,0) after H, then (40,20) after V; V keeps x at 40, so
        // index 2 is (40,20).
        parser.parse("M 0,0 H 40 V 20 z");
        assertEquals(new Vector2(40f, 20f), recorder.strokes.first().get(2));
    }

    @Test(expected = PathParseException.class)
    public void badNumberStopsTheParse() {
        final PathParser parser = new PathParser();
        parser.setListener(new PathRecorder());
        // "x" where a number belongs must raise PathParseException.
        parser.parse("M 0,0 L 40,x");
    }
}
