/*
 * Holds a named 2D outline with an optional material id, and derives from it a 3D copy at z=0 and
 * a copy centered on its bounding box. The static helpers each take a point array and return a new
 * array of copied points (rotated, mirrored, shifted or translated), or measure the size or open
 * perimeter of one, so they can be chained without changing their input. An instance keeps the 2D
 * array it was given and clears all three arrays on dispose.
 */
package com.talrerel.outline.io;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.core.outline.geometry.Symmetry.Axis;

public class Outline implements Disposable
{
	/**
	 * Stored by reference, not copied, so dispose also empties the caller's array; in
	 * OutlineLoader this is the recorder's first stroke.
	 */
	private final Array<Vector2> points2d;
	private final Array<Vector3> points3d;
	/**
	 * Same points as points2d at z=0, shifted so the bounding-box center sits at the origin; e.g.
	 * corners (0,0) and (4,2) become (-2,-1) and (2,1).
	 */
	public final Array<Vector3> centeredPoints3d;

	public String name;
	public String materialId;

	public Outline(String name, String materialId, Array<Vector2> points2d)
	{
		this.name = name;
		this.materialId = materialId;
		this.points2d = points2d;
		this.points3d = this.toVector3s();
		this.centeredPoints3d = this.createCentered();
	}

	public static Array<Vector3> rotate(Array<Vector3> array, Quaternion q, Vector3 translation) {
		Array<Vector3> toReturn = new Array<Vector3>();
		for (Vector3 p : array) {
			// Rotates a copy so the input point is untouched, then adds the translation, so
			// translation happens after rotation.
			Vector3 rotatedPoint = q.transform(p.cpy());
			rotatedPoint.add(translation);
			toReturn.add(rotatedPoint);
		}
		return toReturn;
	}

	/**
	 * Axis.X negates y and Axis.Y negates x; any other value copies the points unchanged but still
	 * reverses their order.
	 */
	public static Array<Vector3> mirror(Array<Vector3> array, int axis) {
		Array<Vector3> toReturn = new Array<Vector3>();
		for (Vector3 p : array) {
			Vector3 mirroredPoint = p.cpy();
			if (axis == Axis.X) {
				mirroredPoint.y *= -1f;
			} else if (axis == Axis.Y) {
				mirroredPoint.x *= -1f;
			}
			toReturn.add(mirroredPoint);
		}
		// A reflection flips the winding direction of the points, and reversing the order restores
		// it.
		toReturn.reverse();
		return toReturn;
	}

	public static Vector3 measureSize(Array<Vector3> array) {
		BoundingBox bb = new BoundingBox().inf();
		for (Vector3 p : array) {
			bb.ext(p);
		}
		return bb.getDimensions(new Vector3());
	}

	/**
	 * Sums the segments between consecutive points without the closing one back to the first; e.g.
	 * (0,0),(3,4),(3,0) gives 5+4=9, and fewer than two points give 0.
	 */
	public static float perimeterLength(Array<Vector3> array) {
		float perimeter = 0;
		for (int i = 1; i < array.size; i++) {
			perimeter += array.get(i-1).dst(array.get(i));
		}
		return perimeter;
	}

	public static Array<Vector3> shiftUp(Array<Vector3> array) {
		// Half the bounding-box height, so points spanning y -2..2 move up by 2 to span 0..4.
		final float halfHeight = Outline.measureSize(array).y / 2f;
		Array<Vector3> toReturn = new Array<Vector3>();

		for (Vector3 v : array) {
			toReturn.add(v.cpy().add(0f, halfHeight, 0f));
		}
		return toReturn;
	}

	public static Array<Vector3> shiftDown(Array<Vector3> array) {
		// Opposite of shiftUp: points spanning y -2..2 move down to span -4..0.
		final float halfHeight = Outline.measureSize(array).y / 2f;
		Array<Vector3> toReturn = new Array<Vector3>();

		for (Vector3 v : array) {
			toReturn.add(v.cpy().sub(0f, halfHeight, 0f));
		}
		return toReturn;
	}

	public static Array<Vector3> translate(Array<Vector3> array, Vector3 translation) {
		Array<Vector3> toReturn = new Array<Vector3>();
		for (Vector3 v : array) {
			toReturn.add(v.cpy().add(translation));
		}
		return toReturn;
	}

	private Array<Vector3> toVector3s()
	{
		Array<Vector3> toReturn = new Array<Vector3>();
		for (Vector2 pt : points2d) {
			toReturn.add(new Vector3(pt, 0f));
		}
		return toReturn;
	}

	/**
	 * Builds a fresh 3D copy rather than reusing points3d, because the points are shifted in place
	 * below.
	 */
	private Array<Vector3> createCentered() {
		Array<Vector3> toReturn = this.toVector3s();
		BoundingBox bb = new BoundingBox().inf();
		for (Vector3 pt : toReturn) {
			bb.ext(pt);
		}
		final Vector3 center = bb.getCenter(new Vector3());

		for (Vector3 pt : toReturn) {
			pt.sub(center);
		}

		return toReturn;
	}

	@Override
	public void dispose() {
		this.centeredPoints3d.clear();
		this.points3d.clear();
		this.points2d.clear();
	}
}
