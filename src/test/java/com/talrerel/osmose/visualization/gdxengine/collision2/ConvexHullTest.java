package com.talrerel.osmose.visualization.gdxengine.collision2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;

import org.junit.Test;

/** The hull tests that refuse a move of one item into another. */
public class ConvexHullTest {

    private static ConvexHull cube(float x, float y, float z, float size) {
        final Array<Vector3> pts = new Array<>();
        for (int i = 0; i < 8; i++) {
            pts.add(new Vector3(x + ((i & 1) == 0 ? 0 : size), y + ((i & 2) == 0 ? 0 : size), z + ((i & 4) == 0 ? 0 : size)));
        }
        // an inner point, which the hull drops
        pts.add(new Vector3(x + size / 2, y + size / 3, z + size / 4));
        return new ConvexHull().addPoints(pts);
    }

    @Test
    public void hullKeepsOnlyTheCornersOfACube() {
        final ConvexHull hull = cube(0, 0, 0, 2);
        assertEquals(8, hull.copyPoints().size);
        assertEquals(new Vector3(2, 2, 2), hull.getDimensions());
        assertEquals(new Vector3(1, 1, 1), hull.getCentroid());
    }

    @Test
    public void overlappingHullsCollideAndSeparatedOnesDoNot() {
        final ConvexHull a = cube(0, 0, 0, 1);
        assertTrue(a.collidesWith(cube(0.5f, 0.2f, 0.1f, 1)));
        assertFalse(a.collidesWith(cube(1.5f, 0, 0, 1)));
        // moving the second hull into the first makes them collide
        final ConvexHull b = cube(3, 0, 0, 1);
        assertFalse(a.collidesWith(b));
        b.translate(new Vector3(-2.5f, 0.3f, 0.2f));
        assertTrue(a.collidesWith(b));
        // searched along +x, the push out is the 0.5 overlap plus the 0.5 margin
        assertEquals(new Vector3(1, 0, 0), a.penetrationVector(b, new Vector3(1, 0, 0)));
    }

    @Test
    public void orientedBoxesOverlapOnlyWhenTheyShareVolume() {
        HeadlessGdx.start();
        final OrientedBoundingBox box = new OrientedBoundingBox(new Vector3(0, 0, 0), new Vector3(2, 2, 2));
        // two items standing on the same floor, side by side
        assertTrue(box.overlapsConvex(new OrientedBoundingBox(new Vector3(1, 0, 0), new Vector3(3, 2, 2)), false));
        assertFalse(box.overlapsConvex(new OrientedBoundingBox(new Vector3(3, 0, 0), new Vector3(4, 2, 2)), false));
        // intersects holds only for a box that fits inside this one
        assertTrue(box.intersects(new OrientedBoundingBox(new Vector3(0.5f, 0.5f, 0.5f), new Vector3(1.5f, 1.5f, 1.5f))));
        assertFalse(box.intersects(new OrientedBoundingBox(new Vector3(1, 1, 1), new Vector3(3, 3, 3))));
        assertEquals(new Vector3(1, 1, 1), box.getCenter(new Vector3()));
    }
}
