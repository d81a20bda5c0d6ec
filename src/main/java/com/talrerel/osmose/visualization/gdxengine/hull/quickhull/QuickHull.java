/*
 * Calls go in order: initBuffers, setPoints and computeHull, then reindexFacesAndVertices before
 * getNumVertices, getVertices or getFaces. Faces hold point indices into the reused buffer.
 * computeHull derives a tolerance from the largest coordinate, seeds a tetrahedron, and adds
 * farthest outside points until none remain. Each pending point sits on at most one face's list.
 * Faces a new point sees are only marked deleted and are removed after the loop.
 */
package com.talrerel.osmose.visualization.gdxengine.hull.quickhull;

import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Three-dimensional convex hull by the quickhull method: an initial tetrahedron from the extreme
 * points, then each face's farthest outside point is added in turn, the faces it sees removed and
 * the horizon joined to it. Faces are triangles, wound counter-clockwise seen from outside.
 */
public class QuickHull
{
	private Vector3[] pointBuffer = new Vector3[0];
	private int numPoints;
	/**
	 * The distance a point must exceed above a face to count as outside. Every test in the class
	 * uses it.
	 */
	private float tolerance;

	private final List<HullFace> hullFaces = new ArrayList<HullFace>();
	private int[] vertexIndex = new int[0];
	private int[] hullVertices = new int[0];
	private int numVertices;

	private static final class HullFace
	{
		final int[] v = new int[3];
		final Vector3 normal = new Vector3();
		float offset;
		final List<Integer> outside = new ArrayList<Integer>();
		boolean deleted;

		HullFace(final Vector3[] pts, final int a, final int b, final int c)
		{
			v[0] = a;
			v[1] = b;
			v[2] = c;
			// The normal is (b−a)×(c−a), normalized, so counter-clockwise winding makes it point
			// out. For a=(0,0,0), b=(1,0,0), c=(0,1,0) it is (0,0,1) with offset 0, and (0,0,2)
			// lies 2 in front.
			normal.set(pts[b]).sub(pts[a]).crs(pts[c].x - pts[a].x, pts[c].y - pts[a].y, pts[c].z - pts[a].z).nor();
			offset = normal.dot(pts[a]);
		}

		float distance(final Vector3 p)
		{
			return normal.dot(p) - offset;
		}
	}

	/**
	 * Grows the buffer only when it is too small, and clears the faces and counts. Call it before
	 * setPoints with at least that size.
	 */
	protected void initBuffers(final int size)
	{
		if (pointBuffer.length < size)
			pointBuffer = new Vector3[size];
		hullFaces.clear();
		numPoints = 0;
		numVertices = 0;
	}

	/**
	 * Stores the given vector references, not copies, so they must not change until the hull has
	 * been read.
	 */
	protected void setPoints(final Vector3[] points, final int size)
	{
		for (int i = 0; i < size; i++)
			pointBuffer[i] = points[i];
		numPoints = size;
	}

	protected void computeHull()
	{
		if (numPoints < 4)
			throw new IllegalArgumentException("Less than four input points specified");

		final Vector3[] pts = pointBuffer;
		float maxAbs = 0;
		for (int i = 0; i < numPoints; i++)
			maxAbs = Math.max(maxAbs, Math.max(Math.abs(pts[i].x), Math.max(Math.abs(pts[i].y), Math.abs(pts[i].z))));
		// Scales with the data: a largest coordinate of 1000 gives 3·1.2e-7·3·1000 ≈ 0.00108. The
		// 1e-6 floor keeps it above zero when every point sits at the origin.
		tolerance = 3 * 1.2e-7f * 3 * Math.max(maxAbs, 1e-6f);

		createInitialSimplex();

		HullFace face;
		// Ends once no live face has outside points. Each pass deletes at least the face the eye
		// came from, since the eye lies more than tolerance above it.
		while ((face = nextFaceWithOutsidePoints()) != null)
		{
			// farthest outside point of this face
			int eye = -1;
			float best = -1;
			for (final int p : face.outside)
			{
				final float d = face.distance(pts[p]);
				if (d > best)
				{
					best = d;
					eye = p;
				}
			}
			addPointToHull(eye);
		}

		final List<HullFace> live = new ArrayList<HullFace>();
		for (final HullFace f : hullFaces)
			if (!f.deleted)
				live.add(f);
		hullFaces.clear();
		hullFaces.addAll(live);
	}

	private void createInitialSimplex()
	{
		final Vector3[] pts = pointBuffer;

		// the two extreme points farthest apart along an axis
		int i0 = 0, i1 = 0;
		float bestSpread = -1;
		for (int axis = 0; axis < 3; axis++)
		{
			int min = 0, max = 0;
			for (int i = 1; i < numPoints; i++)
			{
				if (coord(pts[i], axis) < coord(pts[min], axis))
					min = i;
				if (coord(pts[i], axis) > coord(pts[max], axis))
					max = i;
			}
			final float spread = coord(pts[max], axis) - coord(pts[min], axis);
			if (spread > bestSpread)
			{
				bestSpread = spread;
				i0 = min;
				i1 = max;
			}
		}
		if (bestSpread <= tolerance)
			throw new IllegalArgumentException("Input points appear to be coincident");

		// the point farthest from the line i0-i1
		final Vector3 dir = pts[i1].cpy().sub(pts[i0]).nor();
		final Vector3 tmp = new Vector3();
		int i2 = -1;
		float bestLine = tolerance;
		for (int i = 0; i < numPoints; i++)
		{
			// This is the distance from the line, since dir has unit length. For example, dir
			// (1,0,0) and offset (3,4,0) give a cross product of length 4.
			final float d = tmp.set(pts[i]).sub(pts[i0]).crs(dir).len();
			if (d > bestLine)
			{
				bestLine = d;
				i2 = i;
			}
		}
		if (i2 < 0)
			throw new IllegalArgumentException("Input points appear to be colinear");

		// the point farthest from the plane i0-i1-i2
		final HullFace base = new HullFace(pts, i0, i1, i2);
		int i3 = -1;
		float bestPlane = tolerance;
		for (int i = 0; i < numPoints; i++)
		{
			final float d = Math.abs(base.distance(pts[i]));
			if (d > bestPlane)
			{
				bestPlane = d;
				i3 = i;
			}
		}
		if (i3 < 0)
			throw new IllegalArgumentException("Input points appear to be coplanar");

		// A positive distance puts i3 in front of base, so base is reversed and the sides are
		// wound to face away from i3. Otherwise base already faces out.
		if (base.distance(pts[i3]) > 0)
		{
			// i3 lies above the base: turn the base and wind the sides to face out
			hullFaces.add(new HullFace(pts, i0, i2, i1));
			hullFaces.add(new HullFace(pts, i0, i1, i3));
			hullFaces.add(new HullFace(pts, i1, i2, i3));
			hullFaces.add(new HullFace(pts, i2, i0, i3));
		}
		else
		{
			hullFaces.add(base);
			hullFaces.add(new HullFace(pts, i1, i0, i3));
			hullFaces.add(new HullFace(pts, i2, i1, i3));
			hullFaces.add(new HullFace(pts, i0, i2, i3));
		}

		final List<Integer> candidates = new ArrayList<Integer>();
		for (int i = 0; i < numPoints; i++)
			if (i != i0 && i != i1 && i != i2 && i != i3)
				candidates.add(i);
		assignOutside(candidates, hullFaces);
	}

	private void assignOutside(final List<Integer> candidates, final List<HullFace> faces)
	{
		for (final int p : candidates)
		{
			HullFace best = null;
			// Starting at tolerance means a point within tolerance of every face joins no list and
			// is dropped as inside.
			float bestDist = tolerance;
			for (final HullFace f : faces)
			{
				if (f.deleted)
					continue;
				final float d = f.distance(pointBuffer[p]);
				if (d > bestDist)
				{
					bestDist = d;
					best = f;
				}
			}
			if (best != null)
				best.outside.add(p);
		}
	}

	private HullFace nextFaceWithOutsidePoints()
	{
		for (final HullFace f : hullFaces)
			if (!f.deleted && !f.outside.isEmpty())
				return f;
		return null;
	}

	private void addPointToHull(final int eye)
	{
		final Vector3 p = pointBuffer[eye];

		// faces seen from the eye point
		final List<HullFace> visible = new ArrayList<HullFace>();
		for (final HullFace f : hullFaces)
			if (!f.deleted && f.distance(p) > tolerance)
				visible.add(f);

		// horizon: directed edges of visible faces whose reverse edge is not in a visible face
		final Map<Long, Boolean> edges = new HashMap<Long, Boolean>();
		for (final HullFace f : visible)
			for (int k = 0; k < 3; k++)
				edges.put(key(f.v[k], f.v[(k + 1) % 3]), Boolean.TRUE);

		final List<Integer> orphans = new ArrayList<Integer>();
		final List<HullFace> created = new ArrayList<HullFace>();
		for (final HullFace f : visible)
		{
			f.deleted = true;
			for (final int o : f.outside)
				if (o != eye)
					orphans.add(o);
			f.outside.clear();
			for (int k = 0; k < 3; k++)
			{
				final int a = f.v[k], b = f.v[(k + 1) % 3];
				// A horizon edge keeps the removed face's direction, so the new face a-b-eye is
				// wound to face out.
				if (!edges.containsKey(key(b, a)))
					created.add(new HullFace(pointBuffer, a, b, eye));
			}
		}
		hullFaces.addAll(created);
		// Orphans are tested only against the new faces. One that lies above none of them is
		// inside the grown hull.
		assignOutside(orphans, created);
	}

	private static long key(final int a, final int b)
	{
		// Packs a into the high 32 bits and b into the low 32 bits. The mask keeps b's sign bits
		// out of the high half, so (1,2) gives 4294967298.
		return ((long) a << 32) | (b & 0xffffffffL);
	}

	private static float coord(final Vector3 v, final int axis)
	{
		return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
	}

	/**
	 * Numbers the vertices used by the faces from 0, in order of first use.
	 */
	protected void reindexFacesAndVertices()
	{
		vertexIndex = new int[numPoints];
		java.util.Arrays.fill(vertexIndex, -1);
		hullVertices = new int[numPoints];
		numVertices = 0;
		for (final HullFace f : hullFaces)
			for (int k = 0; k < 3; k++)
				if (vertexIndex[f.v[k]] < 0)
				{
					vertexIndex[f.v[k]] = numVertices;
					hullVertices[numVertices++] = f.v[k];
				}
	}

	protected int getNumVertices()
	{
		return numVertices;
	}

	protected void getVertices(final float[] coords)
	{
		for (int i = 0; i < numVertices; i++)
		{
			final Vector3 p = pointBuffer[hullVertices[i]];
			coords[i * 3] = p.x;
			coords[i * 3 + 1] = p.y;
			coords[i * 3 + 2] = p.z;
		}
	}

	/**
	 * Face entries are vertex numbers from reindexFacesAndVertices, so call that after
	 * computeHull.
	 */
	protected int[][] getFaces()
	{
		final int[][] faces = new int[hullFaces.size()][];
		for (int i = 0; i < faces.length; i++)
		{
			final int[] v = hullFaces.get(i).v;
			faces[i] = new int[] { vertexIndex[v[0]], vertexIndex[v[1]], vertexIndex[v[2]] };
		}
		return faces;
	}
}
