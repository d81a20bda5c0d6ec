/*
 * Keeps a 3D point set as a convex hull, rebuilding it with the inherited QuickHull routines once
 * at least four points exist, and caches the hull vertices, triangular faces, vertex centroid and
 * bounding-box extent. Every geometric query works on the vertex list through supportPoints, which
 * returns all vertices tied for farthest along a direction. collidesWith runs a GJK-style simplex
 * search over the Minkowski difference and leaves its final simplex in the shared simplex field;
 * penetrationVector then expands whatever simplex the preceding call left there, so call order
 * matters. computeSeparation also clears and rewrites that list, while translate, transform,
 * rotate and rotateAround move points and centroid in place.
 */
package com.talrerel.osmose.visualization.gdxengine.collision2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.hull.quickhull.QuickHull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Inherits QuickHull for its buffers and hull computation; the inherited state is touched only
 * inside buildHull.
 */
public class ConvexHull extends QuickHull
{
	public ConvexHull()
	{
	}


	/**
	 * Recomputes the hull from vectors and replaces points with the hull vertices, so interior
	 * points are discarded. With fewer than four inputs it only appends them and recurses once the
	 * total reaches four. The shown callers always pass points itself with at least four entries.
	 */
	private void buildHull(final Array<Vector3> vectors) 
	{
		try 
		{
			if (vectors.size < 4)
			{
				points.addAll(vectors);
				
				if (points.size >= 4)
					buildHull(points);
			}
			else
			{
				final Vector3[] vec = new Vector3[vectors.size];
				int j = 0;
				
			    for (Vector3 vector3 : vectors)
					vec[j++] = vector3;
			    
			    final int size;
			    if ((size = vec.length) < 4)
			    	throw new IllegalArgumentException("Less than four input points specified");
				// The QuickHull calls run in this order so that the face indices read below match
				// the vertex array copied out by getVertices.
				super.initBuffers(size);
				
				super.setPoints(vec, size);
				
				super.computeHull();
				super.reindexFacesAndVertices();
				
				// getVertices fills the array as interleaved x, y, z triples, so vertex k sits at
				// indices 3k to 3k+2.
				final float[] verts = new float[super.getNumVertices() * 3];
				super.getVertices(verts);
				
				// Points become fresh Vector3 objects, so vectors a caller passed in earlier no
				// longer move with this hull.
				points = new Array<>();
				
				for (int i = 0; i < verts.length; i += 3)
					points.add(new Vector3(verts[i], verts[i + 1], verts[i + 2]));
				
				faces = new Array<>();
				
				// Each face stores three indices into the new points array, not coordinates.
				for (final int[] face : super.getFaces())
					faces.add(new Face(face[0], face[1], face[2]));
			}
			
			// The centroid is the plain mean of the hull vertices, not the volume centroid:
			// vertices (0,0,0), (2,0,0), (0,2,0) and (0,0,2) give (0.5,0.5,0.5).
			float xt = 0, yt = 0, zt = 0;
			for (int i = 0; i < points.size; i++)
			{
				xt += points.get(i).x;
				yt += points.get(i).y;
				zt += points.get(i).z;
			}
			centroid = new Vector3(xt/points.size, yt/points.size, zt/points.size);
			
			// Extents of the axis-aligned bounding box; for example x values ranging from -1 to 3
			// give a width of 4.
			float xMax = Float.NEGATIVE_INFINITY, yMax = Float.NEGATIVE_INFINITY, zMax = Float.NEGATIVE_INFINITY;
			float xMin = Float.POSITIVE_INFINITY, yMin = Float.POSITIVE_INFINITY, zMin = Float.POSITIVE_INFINITY;
			for (final Vector3 v : points)
			{
				if (v.x < xMin)
					xMin = v.x;
				if (v.y < yMin)
					yMin = v.y;
				if (v.z < zMin)
					zMin = v.z;
				if (v.x > xMax)
					xMax = v.x;
				if (v.y > yMax)
					yMax = v.y;
				if (v.z > zMax)
					zMax = v.z;
			}
			
			dimensions = new Vector3(xMax - xMin, yMax - yMin, zMax - zMin);
		}
		catch (final Exception e) 
		{
			// Any exception is only logged, leaving whichever fields were already reassigned
			// before it was thrown.
			Gdx.app.error("ConvexHull", "Error in build");
		}
	}

	
	public Vector3 getDimensions()
	{
		// Returns a copy, so callers cannot alter the cached extent.
		return dimensions.cpy();
	}
	

	/**
	 * Updated in place by translate, transform and the rotations rather than recomputed from
	 * points.
	 */
	protected Vector3 centroid = new Vector3();
	private Vector3 dimensions = new Vector3();
	protected Array<Vector3> points = new Array<Vector3>();
	private Array<Face> faces = new Array<Face>();
	/**
	 * Centre used by rotate and transform; getPivot hands out this same object, so changing the
	 * returned vector moves the pivot.
	 */
	private final Vector3 pivot = new Vector3();
	/**
	 * Last absolute rotation recorded by transform or rotate, which rotate uses to apply only the
	 * difference.
	 */
	private final Quaternion rotation = new Quaternion();

	
	/**
	 * Holds references to three vertices without copying them, so moving those vectors moves the
	 * triangle.
	 */
	public static final class Triangle 
	{
		Vector3 first;
		Vector3 second;
		Vector3 third;

		public Triangle(final Vector3 vIn, final Vector3 vOut, final Vector3 vFarOut)
		{
			set(vIn, vOut, vFarOut);
		}

		public Triangle()
		{
			set(new Vector3(), new Vector3(), new Vector3());
		}

		@Override
		public final boolean equals(final Object obj) 
		{
	        if (obj == null || getClass() != obj.getClass()) 
	        {
	            return false;
	        }

	        final Triangle triangle = (Triangle) obj;

	        // Compares vertex sets without regard to order, so (a,b,c) equals (c,a,b);
	        // ArrayList.contains relies on this to drop repeated faces in collectTriangles.
	        return (first.equals(triangle.first) || first.equals(triangle.second) || first.equals(triangle.third)) && 
	               (second.equals(triangle.first) || second.equals(triangle.second) || second.equals(triangle.third)) && 
	               (third.equals(triangle.first) || third.equals(triangle.second) || third.equals(triangle.third));
		}

		@Override
		public final String toString() 
		{
			return "[" + first.toString() + "," + second.toString() + "," + third.toString() + ","+"]";
		}

		public final void set(final Vector3 vIn, final Vector3 vOut, final Vector3 vFarOut) 
		{
			first = vIn;
			second = vOut;
			third = vFarOut;
		}
	}

	
	/**
	 * Vertex indices into points as they stood after the last buildHull.
	 */
	public static final class Face 
	{
		public int vertex0;
		public int vertex1;
		public int vertex2;

		public Face(final int t1v1, final int t1v2, final int t1v3)
		{
			vertex0 = t1v1;
			vertex1 = t1v2;
			vertex2 = t1v3;
		}

		@Override
		public final String toString()
		{
			return "Face : [" + vertex0 + "," + vertex1 + "," + vertex2 + "]";
		}
	}

	/**
	 * Adds the points of the given hull to the current hull and rebuilds it.
	 * 
	 * @param hull The hull to add with the current hull
	 */
	public final ConvexHull merge(final ConvexHull hull)
	{
		// Copies the other hull's points so later in-place transforms of either hull do not move
		// the other.
		points.addAll(hull.copyPoints());

		if (points.size >= 4)
			buildHull(points);
		
		return this;
	}

	/**
	 *
	 * @param vectors Vectors to be added to the current points of the hull
	 */
	public final ConvexHull addPoints(final Array<Vector3> vectors)
	{
		// The given vectors are appended by reference and stay shared until a rebuild replaces
		// points with new objects.
		points.addAll(vectors);
		
		if (points.size >= 4)
			buildHull(points);
		
		return this;
	}
	
	public final Array<Vector3> copyPoints()
	{
		final Array<Vector3> pts = new Array<Vector3>();
		
		for (final Vector3 v : points)
			pts.add(v.cpy());
		
		return pts;
	}
	
	public ConvexHull copy()
	{
		// Points are deep-copied through merge, but pivot and rotation keep their defaults, and
		// with fewer than four points the centroid stays at zero.
		return new ConvexHull().merge(this);
	}
	
	/**
	 * Extents and face indices are unaffected by a pure shift, so only points and centroid change.
	 */
	public ConvexHull translate(Vector3 v)
	{
		for (final Vector3 pt : points)
			pt.add(v);
		
		centroid.add(v);
		
		return this;
	}

	public final Vector3 getCentroid()
	{
		return centroid;
	}

	/**
	 * Working simplex of Minkowski difference points, shared by collidesWith, penetrationVector
	 * and computeSeparation.
	 */
	public final ArrayList<Vector3> simplex = new ArrayList<Vector3>();
	
	public final boolean collidesWith(final ConvexHull other) 
	{
		simplex.clear();

		// initial search direction
		final Vector3 direction = new Vector3(1, 0, 0);
		
		boolean degenerateSearchAttempted = false;

		// generate first support point in Minkowski Difference
		ArrayList<Vector3> I = supportPoints(direction); 
		// Calling scl mutates direction to (-1,0,0) after this hull's support along (1,0,0) was
		// taken; direction is reset below before any further use.
		ArrayList<Vector3> J = other.supportPoints(direction.scl(-1));
		
		if (I.isEmpty() || J.isEmpty())
			return false;
		else
		{
			// First Minkowski difference point; the search then heads from it towards the origin.
			final Vector3 start = I.get(0).cpy().sub(J.get(0));
	
			simplex.add(start);
			direction.set(start.cpy().scl(-1));
			ArrayList<Vector3> ssf = new ArrayList<Vector3>();
			Vector3 K = start; 
			
			// Gives up with no collision after 50 refinements.
			for (int iteration = 0; iteration < 50; iteration++) 
			{
				ssf.add(K);
				I = supportPoints(direction);
				J = other.supportPoints(direction.cpy().scl(-1));
				final Vector3 newPoint = I.get(0).cpy().sub(J.get(0));
				
				K = newPoint;
	
				// A new support point that does not pass the origin along direction proves the
				// origin lies outside the difference, so touching hulls with a dot of exactly zero
				// count as not colliding.
				if (K.dot(direction) <= 0)
					return false; 
				else 
				{
					int ptrI = 0;
					int ptrJ = 0;
	
					while (ssf.contains(K) && simplex.contains(K)) 
					{
						if (ptrI < I.size() && ptrJ < J.size()) 
						{
							K = I.get(ptrI).cpy().sub(J.get(ptrJ));
							
							if (++ptrI == I.size())
							{
								ptrI = 0;
								ptrJ++;
							}
						} 
						else 
							return false;
					}
	
					if (ssf.contains(K) || (ptrI == I.size() && ptrJ == J.size())) 
						return false;
					else 
					{
						simplex.add(K);
	
						int simplexSize;
						boolean containsOriginPlane = false;
	
						// Once a degenerate direction has been tried, reaching four points is
						// taken as containing the origin.
						if (degenerateSearchAttempted && simplex.size() == 4) 
							return true;
						else if ((simplexSize = simplex.size()) == 2) 
						{
							final Vector3 A2 = simplex.get(1).cpy();
							final Vector3 B = simplex.get(0).cpy();
							final Vector3 BA = B.cpy().sub(A2);
							final Vector3 A0 = A2.cpy().scl(-1);
							if (BA.dot(A0) > 0) 
							{
								final Vector3 BAdir = BA.cpy();;
								final Vector3 ABdir = BAdir.cpy().crs(A0);
								final Vector3 XX = ABdir.cpy().crs(BAdir);
								direction.set(XX);
							} 
							else 
							{
								// ArrayList.remove matches by Vector3.equals, so removing a copy
								// removes the stored point with the same coordinates.
								simplex.remove(B);
								direction.set(A0);
							}
							// A zero direction means the origin lies on the segment line.
							containsOriginPlane = direction.isZero();
						} 
						else if (simplexSize == 3) 
						{
							final Vector3 A = simplex.get(2).cpy();
							final Vector3 B = simplex.get(1).cpy();
							final Vector3 C = simplex.get(0).cpy();
							
							// Updates direction and may drop vertices from simplex; a normal comes
							// back only when the origin lies over the triangle's interior.
							final Vector3 u = reduceTriangle(A, B, C, direction);
							
							if (u != null)
							{
								final Plane plane = new Plane(u, A);
								// Plane testing reports OnPlane only for an exact zero distance,
								// so the origin must lie exactly in the triangle's plane.
								containsOriginPlane = plane.testPoint(Vector3.Zero) == Plane.PlaneSide.OnPlane; 
							}
						} 
						else if (simplexSize == 4) 
						{
							final Vector3 A = simplex.get(3).cpy();
							final Vector3 B = simplex.get(2).cpy();
							final Vector3 C = simplex.get(1).cpy();
							final Vector3 D = simplex.get(0).cpy();

							// Replacing each vertex in turn by the origin and comparing volume
							// signs shows which face the origin lies beyond; the first face whose
							// sign flips wins, and its opposite vertex is dropped.
							final float v1 = signedVolume(A, B, C, D);
							final int v1Sign = v1 > 0 ? 1 : v1 < 0 ? -1 : 0; 
							
							final float v2 = signedVolume(A, B, C, Vector3.Zero);
							final int v2Sign = v2 > 0 ? 1 : v2 < 0 ? -1 : 0; 
							
							// The origin lies across face ABC from D, so the search continues from
							// that face without D.
							if (v2Sign != v1Sign && v2Sign != 0) 
							{
								reduceTriangle(A, B, C, direction);
								simplex.remove(D);
							} 
							else 
							{
								final float v3 = signedVolume(A, B, Vector3.Zero, D);
								final int v3Sign = v3 > 0 ? 1 : v3 < 0 ? -1 : 0; 
								
								if (v3Sign != v1Sign && v3Sign != 0) 
								{
									reduceTriangle(A, B, D, direction);
									simplex.remove(C);
								} 
								else 
								{
									final float v4 = signedVolume(A, Vector3.Zero, C, D);
									final int v4Sign = v4 > 0 ? 1 : v4 < 0 ? -1 : 0; 
									
									if (v4Sign != v1Sign && v4Sign != 0) 
									{
										reduceTriangle(A, C, D, direction);
										simplex.remove(B);
									} 
									else 
									{
										final float v5 = signedVolume(Vector3.Zero, B, C, D);
										final int v5Sign = v5 > 0 ? 1 : v5 < 0 ? -1 : 0; 
										
										if (v5Sign != v1Sign && v5Sign != 0) 
										{
											reduceTriangle(B, C, D, direction);
											simplex.remove(A);
										} 
										else 
											containsOriginPlane = true;
									}
								}
							}
						}
	
						// When the origin sits on a lower-dimensional simplex, a new direction is
						// chosen to grow it, and the flag lets a following four-point simplex
						// count as a hit.
						if (containsOriginPlane) 
						{
							simplexSize = simplex.size();
							
							if (simplexSize == 4) 
								return true;
							else if (simplexSize == 2) 
							{
								// Picks an axis for which AB has zero component, which is
								// perpendicular to AB, or else AB with z negated.
								final Vector3 AB = simplex.get(0).cpy().sub(simplex.get(1));
								
								if (AB.x == 0) 
								{
									degenerateSearchAttempted = true;
									direction.set(1, 0, 0);
								} 
								else if (AB.y == 0) 
								{
									degenerateSearchAttempted = true;
									direction.set(0, 1, 0);
								} 
								else if (AB.z == 0) 
								{
									degenerateSearchAttempted = true;
									direction.set(0, 0, 1);
								} 
								else 
								{
									degenerateSearchAttempted = true;
									direction.set(AB.x, AB.y, -AB.z);
								}
							} 
							else 
							{
								// The triangle's normal lifts the next support point out of its
								// plane.
								final Vector3 A = simplex.get(1).cpy().sub(simplex.get(2));
								final Vector3 B = simplex.get(0).cpy().sub(simplex.get(2));
								final Vector3 AxB = B.crs(A);
								direction.set(AxB);
								
								degenerateSearchAttempted = true;
							}
						} 
					}
				}
			}
			
			return false;
		}
	}
	
	/**
	 * True unless all three extents are zero, so a flat hull with two nonzero extents also counts.
	 */
	public boolean hasVolume() 
	{
		return !dimensions.isZero();
	}

	/**
	 * Applies tmp relative to the current position, keeping the centroid's offset from pivot
	 * rotated with the hull; dimensions and faces are not touched. Example with pivot at zero,
	 * centroid (1,0,0) and a pure translation (0,5,0): the centroid goes to (1,5,0) and a point
	 * (2,0,0) goes to (2,5,0).
	 */
	public ConvexHull transform(Matrix4 tmp)
	{
		// We store the rotation applied to this hull
		final Quaternion rot = tmp.getRotation(new Quaternion());
		rotation.set(rot);
		
		final Vector3 center = centroid.cpy().sub(pivot);
		final Vector3 newCenter = center.cpy().mul(rot);
		
		// The centroid uses a matrix rebuilt from tmp's translation, rotation and scale, while the
		// points below use tmp itself.
		final Matrix4 m = new Matrix4(tmp.getTranslation(new Vector3()), rot, tmp.getScale(new Vector3()));
		
		// Subtracting the offset leaves the pivot, which m then moves before the rotated offset is
		// added back.
		centroid.sub(center);
		centroid.mul(m);
		centroid.add(newCenter);
		
		for (final Vector3 v : points) 
		{
			v.sub(center);
			v.mul(tmp);
			v.add(newCenter);
		}
		
		return this;
	}
	
	@Override
	public String toString()
	{
		String msg = "Hull : [";
		
		for (int i = 0; i < points.size; i++)
		{
			Vector3 pt = points.get(i);
			msg += pt.toString() + ((i == points.size-1)?"":",");
		}
		
		return msg+"]";
	}

	/**
	 * Returns the live pivot, not a copy.
	 */
	public Vector3 getPivot() 
	{
		return pivot;
	}
	
	public void setPivot(Vector3 pivot) 
	{
		this.pivot.set(pivot);
	}
	
	/**
	 * Does not record rot in rotation, so a later rotate computes its difference without it.
	 */
	public ConvexHull rotateAround(Vector3 pivot, Quaternion rot)
	{
		centroid.sub(pivot);
		centroid.mul(rot);
		centroid.add(pivot);
		
		for (final Vector3 v : points) 
		{
			v.sub(pivot);
			v.mul(rot);
			v.add(pivot);
		}

		return this;
	}

	/**
	 * When the search gives up, the returned vector has infinite components, so the distance is
	 * infinite.
	 */
	public final float distance(final ConvexHull otherHull)
	{
		final Vector3 sep = computeSeparation(otherHull);
		return sep == null ? Float.POSITIVE_INFINITY : sep.len();
	}
	
	public final Vector3 separation(final ConvexHull otherHull)
	{
		return computeSeparation(otherHull);
	}
	
	/**
	 * Expands the simplex left by a preceding collidesWith for up to 50 rounds and returns null
	 * without convergence. previousPenetrationVector is normalized in place and fixes the
	 * direction whose face is expanded.
	 */
	public final Vector3 penetrationVector(final ConvexHull other, final Vector3 previousPenetrationVector)
	{
		ArrayList<Triangle> goodTriangles = new ArrayList<Triangle>();
		ArrayList<Triangle> badTriangles = new ArrayList<Triangle>();
		
		// Keeps every point ever used, so a point dropped when simplex is reset to one face is
		// still treated as known.
		final ArrayList<Vector3> previousSimplex = new ArrayList<Vector3>(simplex);

		for (int ii = 0; ii < 50; ii++) 
		{
			// New candidate faces land in badTriangles; faces already in goodTriangles are not
			// collected again.
			collectTriangles(badTriangles, goodTriangles);

			// The lists are passed in swapped order, so findClosestFace scans this method's
			// badTriangles and moves the chosen face into goodTriangles.
			Plane closestFace = findClosestFace(previousPenetrationVector, goodTriangles, badTriangles);

			ArrayList<Vector3> I = supportPoints(closestFace.normal);
			ArrayList<Vector3> J = other.supportPoints(closestFace.normal.cpy().scl(-1));
			Vector3 K = I.get(0).cpy().sub(J.get(0));
			
			int ptrI = 0;
			int ptrJ = 0;

			// Tries other tied support pairs while the point is already known, stopping once the
			// pairs run out.
			while (previousSimplex.contains(K) && simplex.contains(K) && ptrI < I.size() && ptrJ < J.size()) 
			{
				K = I.get(ptrI).cpy().sub(J.get(ptrJ));
				
				ptrI++;
				
				if (ptrI == I.size())
				{
					ptrJ++;
					ptrI = 0;
				}
			}

			// Stops when the support point's distance along the face normal matches the face's
			// distance within 0.01: a face at distance 2 with normal (0,0,1) and support
			// (0,0,2.005) returns (0,0,2.5), adding a 0.5 margin.
			if (Math.abs(K.dot(closestFace.normal) - Math.abs(closestFace.d)) < 0.01f)
				return new Vector3(closestFace.normal).setLength(Math.abs(closestFace.d) + 0.5f);
			else 
			{
				if (!simplex.contains(K) && !previousSimplex.contains(K)) 
				{
					simplex.add(K);
					previousSimplex.add(K);
				}
			}
		}

		return null;
	}
	
	/**
	 * For four points the index formulas produce (0,1,2), (0,2,3), (1,2,3), (1,3,0), (2,3,0),
	 * (2,0,1), (3,0,1) and (3,1,0); duplicate removal through Triangle.equals leaves the four
	 * faces of the tetrahedron.
	 */
	private void collectTriangles(final ArrayList<Triangle> badTriangles, final ArrayList<Triangle> goodTriangles)
	{
		int i;
		final int len = simplex.size();
		
		for (i = 0; i < len; i++) 
		{
			final int firstPtr = i;
			final Vector3 A = simplex.get(i);;

			for (int j = i; j < len - 2 + firstPtr; j++) 
			{
				int y = j < len-1 ? (j % (len-1)) + 1 : j % (len-1);
				int z = j < len - 2 ? (j % (len - 2)) + 2 : j % (len - 2);
				
				final Triangle t = new Triangle(A, simplex.get(y), simplex.get(z));
				if (!badTriangles.contains(t) && !goodTriangles.contains(t)) 
					badTriangles.add(t);
			}
		}
	}

	/**
	 *
	 * @param previousPenetrationVector search direction, normalized in place
	 * @return the plane of the nearest triangle hit by a ray projected from the origin 
	 * 		   in the direction of the previous penetration vector
	 */
	private Plane findClosestFace(Vector3 previousPenetrationVector, final ArrayList<Triangle> badTriangles, final ArrayList<Triangle> goodTriangles)
	{
		previousPenetrationVector.nor();

		final Plane testPlane = new Plane();
		float minDistance = Float.POSITIVE_INFINITY;
		
		final Plane closestFace = new Plane();
		final Triangle closestTriangle = new Triangle();
		final Vector3 pos = new Vector3();
		
		for (final Triangle t : goodTriangles) 
		{
			if (!badTriangles.contains(t)) 
			{
				final Vector3 vertex1 = t.first;
				final Vector3 vertex2 = t.second;
				final Vector3 vertex3 = t.third;
				
				Vector3 I = vertex2.cpy().sub(vertex1);
				Vector3 J = vertex3.cpy().sub(vertex1);
				Vector3 A = I.crs(J).nor();
				
				// Flips the normal to face the search direction so the ray from the origin can hit
				// the plane.
				if (previousPenetrationVector.dot(A) < 0)
					A.scl(-1);
				
				testPlane.set(vertex1, A);

				// Among planes the ray hits, keeps the nearest whose hit point lies inside its
				// triangle.
				if (Intersector.intersectRayPlane(new Ray(Vector3.Zero, previousPenetrationVector), testPlane, pos))
				{
					if (pos.len() < minDistance)
					{
						I = t.second.cpy().sub(t.first);
						J = t.third.cpy().sub(t.second);
						A = t.first.cpy().sub(t.third);
						
						final Vector3 P1 = pos.cpy().sub(t.first);
						final Vector3 P2 = pos.cpy().sub(t.second);
						final Vector3 P3 = pos.cpy().sub(t.third);
						
						final Vector3 A1 = I.crs(P1);
						final Vector3 A2 = J.crs(P2);
						final Vector3 A3 = A.crs(P3);

						// Each edge crossed with the offset to the hit point gives a vector on the
						// same side for an interior point; the inclusive test counts points on
						// edges as inside.
						final boolean insideTriangle = A1.dot(A2) >= 0 && A1.dot(A3) >= 0;
						if (insideTriangle)
						{
							closestFace.set(testPlane);
							minDistance = pos.len();
							closestTriangle.set(t.first, t.second, t.third);
						}
					}
				}
			}
		}

		// If no face was hit, the triangle of three zero vectors is what gets moved and copied
		// into simplex.
		badTriangles.add(closestTriangle);
		goodTriangles.remove(closestTriangle);
		
		// The simplex is reset to the chosen face, and the caller then adds one support point to
		// it.
		simplex.clear();
		simplex.addAll(new ArrayList<Vector3>(Arrays.asList(closestTriangle.third, closestTriangle.second, closestTriangle.first)));
		
		return closestFace;
	}
	
	
	/**
	 * Starts from the direction between the two centroids and iterates up to 50 times, returning a
	 * vector whose length is the separation estimate.
	 */
	private Vector3 computeSeparation(ConvexHull other)
	{
		simplex.clear();
		final Vector3 d0 = other.centroid.cpy().sub(centroid).nor();
		Vector3 d = d0;
		
		final ArrayList<Vector3> I = new ArrayList<Vector3>();
		final ArrayList<Vector3> J = new ArrayList<Vector3>();
		
		Vector3 A = supportDifference(other, d, I, J);
		simplex.add(A);
		
		// Calling scl flips d in place, and d0 with it since both are the same object.
		A = supportDifference(other, d.scl(-1), I, J);
		simplex.add(A);

		// Sets d to the negation of the segment's closest point to the origin.
		reduceToLine(d);
		
		final ArrayList<Vector3> ssf = new ArrayList<Vector3>(simplex);
		
		float len0 = 0;

		for (int k = 0 ; k < 50; k++)
		{
			// A zero d means the closest point is the origin itself, so the hulls touch or
			// overlap.
			if (d.isZero())
			{
				if (simplex.size() == 2)
					reduceToLine(d);
				else
					reduceSimplex(d);
				
				return d;
			}
			
			// Turns d against the first simplex point so the next support is sought on the origin
			// side.
			float dot0 = d.dot(simplex.get(0));
			
			if (dot0 > 0)
				d.scl(-1);
			
			A = supportDifference(other, d, I, J);
			
			int ptrI = 0;
			int ptrJ = 0;
			
			Vector3 K = A;

			// Among tied support pairs, prefers the shortest difference not seen before.
			if (I.size() > 1 && J.size() > 1)
			{
				while (ptrI < I.size() && ptrJ < J.size())
				{
					final Vector3 XX = I.get(ptrI).cpy().sub(J.get(ptrJ));
	
					if (!ssf.contains(XX) && XX.len() < K.len())
						K = XX;
	
					ptrI++;
					
					if (ptrI == I.size())
					{
						ptrJ++;
						ptrI = 0;
					}
				}
			}
			
			float dot = K.dot(d);
			
			
			final Vector3 minS;
			
			if (simplex.size() == 3)
			{
				final float len1 = simplex.get(0).len();
				final float len2 = simplex.get(1).len();
				final float len3 = simplex.get(2).len();
				
				if (len1 <= len2 && len1 <= len3)
					minS = simplex.get(0).cpy();
				else if (len2 <= len1 && len2 <= len3)
					minS = simplex.get(1).cpy();
				else if (len3 <= len2 && len3 <= len1)
					minS = simplex.get(2).cpy();
				else
					minS = new Vector3();
			}
			else if (simplex.size() == 2)
			{
				if (simplex.get(0).len() < simplex.get(1).len())
					minS = simplex.get(0).cpy();
				else
					minS = simplex.get(1).cpy();
			}
			else
				minS = new Vector3();
			
			// Progress of K along d beyond the simplex vertex nearest the origin.
			float len = dot - minS.dot(d);
			
			// Unchanged progress means the search stalled, so it restarts from the three shortest
			// pairwise differences; the TreeSet keeps one vector per length, and next throws when
			// fewer than three distinct lengths exist.
			if (len == len0)
			{
				final Set<Vector3> mkd = minkowskiDifference(other);
				
				simplex.clear();
				
				final Iterator<Vector3> iter = mkd.iterator();
				simplex.add(iter.next());
				simplex.add(iter.next());
				simplex.add(iter.next());

				reduceSimplex(d);

				return d;
			}
			
			len0 = len;
			
			// Progress under one unit counts as converged; the threshold is absolute, not relative
			// to the hull sizes.
			if (Math.abs(len) < 1)
			{
				return d;
			}
			
			if (!simplex.contains(K))
			{

				if (simplex.size() < 3)
					simplex.add(K);
				else
				{
					// With a full triangle, K replaces the longest vertex if it is no longer than
					// that vertex.
					if (K.len() <= simplex.get(0).len() && simplex.get(0).len() >= simplex.get(1).len() && simplex.get(0).len() >= simplex.get(2).len())
						simplex.set(0, K);
					else if (K.len() <= simplex.get(1).len() && simplex.get(1).len() >= simplex.get(0).len() && simplex.get(1).len() >= simplex.get(2).len())
						simplex.set(1, K);
					else if (K.len() <= simplex.get(2).len() && simplex.get(2).len() >= simplex.get(1).len() && simplex.get(2).len() >= simplex.get(0).len())
						simplex.set(2, K);
				}
			}
			

			reduceSimplex(d);

			ssf.add(K);
		}
		
		return new Vector3(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
	}
	
	private Set<Vector3> minkowskiDifference(ConvexHull other)
	{
		Set<Vector3> minkowski = new TreeSet<Vector3>(
			new Comparator<Vector3>() 
			{
	            @Override
	            public int compare(final Vector3 o1, final Vector3 o2) 
	            {            
	            	// Orders by length alone, so differences of equal length collapse into one
	            	// entry.
	            	return o1.len() < o2.len()? -1 :  o1.len() > o2.len() ? 1 : 0;  
	            }
	        }
		);

		for (final Vector3 p0 : points)
			for (final Vector3 o : other.points)
				minkowski.add(p0.cpy().sub(o));
		
		return minkowski;
	}
	
	private Vector3 supportDifference(ConvexHull other, final Vector3 dir, final ArrayList<Vector3> I, final ArrayList<Vector3> J)
	{
		I.clear();
		J.clear();
		
		I.addAll(supportPoints(dir));
		J.addAll(other.supportPoints(dir.cpy().scl(-1)));
		
		return I.get(0).cpy().sub(J.get(0));
	}
	
	/**
	 * Finds the point of the first three simplex points closest to the origin, writes its negation
	 * to newDir and returns that point.
	 */
	private Vector3 reduceSimplex(Vector3 newDir)
	{
		Vector3 rVal;
		
		final Vector3 A = new Vector3(simplex.get(0));
		final Vector3 B = new Vector3(simplex.get(1));
		final Vector3 C = new Vector3(simplex.get(2));
		
		final Vector3 ABdir;
		final Vector3 ACdir;
		
		ACdir = C.cpy().sub(A);
		ABdir = B.cpy().sub(A);
		
		final Vector3 ab = ABdir.cpy().nor();
		final Vector3 ac = ACdir.cpy().nor();
		
		final Vector3 crossAbac = ab.crs(ac).nor();
		final boolean collinearPts = crossAbac.isZero();
		
		// Collinear points first lose near-duplicates within 0.1, then shrink to a segment.
		if (collinearPts)
		{
			ArrayList<Vector3> tmp = simplex;
			
			ArrayList<Vector3> reduced = new ArrayList<Vector3>();
			
			for (final Vector3 pt : tmp)
			{
				boolean containsPt = true;
				
			    for (Vector3 ptInner : reduced)
			    {
			    	if (pt.epsilonEquals(ptInner, 0.1f))
			    	{
			    		containsPt = false;
			    		break;
			    	}
			    }
			    
			    if (containsPt)
			    	reduced.add(pt);
			}
			
			tmp.clear();
			tmp.addAll(reduced);
			
			if (simplex.size() == 2)
				rVal = reduceToLine(newDir);
			else if (simplex.size() == 3)
			{
				// Vector3.isCollinear also needs the same direction, so B and C on the same side
				// of A keep the farther one, while opposite directions put A between them and drop
				// A.
				if (ABdir.isCollinear(ACdir))
				{
					if (ABdir.len() > ACdir.len())
					{
						simplex.remove(C);
						
						rVal = reduceToLine(newDir);
					}
					else
					{
						simplex.remove(B);

						rVal = reduceToLine(newDir);
					}
				}
				else
				{
					simplex.remove(A);

					rVal = reduceToLine(newDir);
				}
			}
			else
			{
				// A single remaining point sets newDir to the point itself rather than its
				// negation.
				newDir.set(simplex.get(0));
				rVal = simplex.get(0);
			}
		}
		else
		{
			// Moves A to the origin, so A0 becomes the origin's position relative to the triangle.
			final Vector3 A0 = new Vector3();
			final Vector3 B0 = new Vector3(A);
			A0.set(A).scl(-1);
			B.sub(A);
			C.sub(A);
			A.sub(A);

			// Turns AB onto the z axis; the second rotation below spins about z to put C in the yz
			// plane, leaving the triangle at x=0. Results are rounded to thousandths after each
			// step to limit float noise.
			final Quaternion quaternion = new Quaternion().setFromCross(B.cpy().nor(), new Vector3(0, 0, 1));
			
			GeometryUtils.roundToThousandth(B.mul(quaternion));
			GeometryUtils.roundToThousandth(C.mul(quaternion));
			GeometryUtils.roundToThousandth(A0.mul(quaternion));
			
			final Vector3 d = C.cpy().scl(1, 1, 0);
			final Quaternion q2 = new Quaternion();
			// A zero y component means C's xy projection lies along x (or is zero), so a fixed
			// X-to-Y rotation is used.
			if (d.y == 0)
				q2.setFromCross(Vector3.X, Vector3.Y);
			else
				q2.setFromCross(d.nor(), Vector3.Y);

			GeometryUtils.roundToThousandth(B.mul(q2));
			GeometryUtils.roundToThousandth(C.mul(q2));
			GeometryUtils.roundToThousandth(A0.mul(q2));
			
			// Zeroing x projects the origin onto the triangle's plane.
			final Vector3 newBase = new Vector3(A0);
			newBase.x = 0;
			
			final boolean containsNewBase = Intersector.isPointInTriangle(newBase, A, B, C);
			if (containsNewBase)
			{
				// Undoes both rotations and the shift by A to return to Minkowski space.
				GeometryUtils.roundToThousandth(newBase.mul(q2.conjugate()).mul(quaternion.conjugate()).add(B0));
				newDir.set(newBase).scl(-1);
				
				rVal = newBase;
			}
			else
			{
				// Outside the triangle, the nearest of the three edges' closest points is used
				// instead.
				final Vector3 AB = GeometryUtils.closestPointOnSegment(A, B, newBase);
				
				final float d2 = AB.dst(newBase);
				final Vector3 AC = GeometryUtils.closestPointOnSegment(A, C, newBase);
				
				final float d3 = AC.dst(newBase);
				final Vector3 BC = GeometryUtils.closestPointOnSegment(B, C, newBase);
				
				final float d4 = BC.dst(newBase);
				if (d2 <= d3 && d2 <= d4)
				{
					GeometryUtils.roundToThousandth(AB.mul(q2.conjugate()).mul(quaternion.conjugate()).add(B0));
					newDir.set(AB).scl(-1);
					rVal = AB;
				}
				else if (d3 <= d2 && d3 <= d4)
				{
					GeometryUtils.roundToThousandth(AC.mul(q2.conjugate()).mul(quaternion.conjugate()).add(B0));
					newDir.set(AC).scl(-1);
					rVal = AC;
				}
				else if (d4 <= d2 && d4 <= d3)
				{
					GeometryUtils.roundToThousandth(BC.mul(q2.conjugate()).mul(quaternion.conjugate()).add(B0));
					newDir.set(BC).scl(-1);
					rVal = BC;
				}
				else
					rVal = null;
			}
		}

		return rVal;
	}

	/**
	 * Uses the first two simplex points; coincident points set newDir to the point itself,
	 * otherwise to the negated closest segment point, so B=(1,-1,0), C=(1,1,0) give (-1,0,0).
	 */
	private Vector3 reduceToLine(Vector3 newDir)
	{
		final Vector3 B = new Vector3(simplex.get(0));
		final Vector3 C = new Vector3(simplex.get(1));
		
		Vector3 ret = null;
		
		if (C.cpy().sub(B).isZero())
		{
			newDir.set(B);
			ret = B;
		}
		else
			ret = newDir.set(GeometryUtils.closestPointOnSegment(B, C, Vector3.Zero)).scl(-1);
		
		return ret;
	}
	
	/**
	 * Works on copies from copyPoints, so callers can mutate the results without moving the hull.
	 * Exact float ties are all kept: a cube searched along (1,0,0) returns its four vertices with
	 * the largest x. An empty hull gives an empty list.
	 */
	private ArrayList<Vector3> supportPoints(Vector3 d)
	{
		float val = Float.NEGATIVE_INFINITY;
		ArrayList<Vector3> pts = new ArrayList<Vector3>();
		
		for (final Vector3 v : copyPoints())
		{
			final float v1 = v.dot(d);
			
			if (v1 > val)
			{
				val = v1;
				
				pts.clear();;
				pts.add(v);
			}
			else if (v1 == val)
				pts.add(v);
		}
		
		return pts;
	}

	/**
	 * Determinant of the points with a row of ones, equal to six times the signed tetrahedron
	 * volume and zero when coplanar. Matrix4 reads the array column-major, which transposes the
	 * visual layout without changing the determinant.
	 */
	protected static float signedVolume(Vector3 av, Vector3 bv, Vector3 cv, Vector3 dv) 
	{
	    return new Matrix4(new float[] { av.x, bv.x, cv.x, dv.x,
	                                     av.y, bv.y, cv.y, dv.y,
	                                     av.z, bv.z, cv.z, dv.z,
	                                     1,     1,    1,   1 }).det();
	}
	
	/**
	 * A is the newest vertex. Region tests on the edge normals decide which vertices stay in
	 * simplex, removed by value, and set newDir; the triangle normal is returned only when the
	 * origin lies over the interior.
	 */
	private Vector3 reduceTriangle(Vector3 A, Vector3 B, Vector3 C, Vector3 newDir)
	{
		Vector3 planeEq = null;
		Vector3 newD = newDir;
		
		final Vector3 A0 = A.cpy().scl(-1);
		Vector3 ACDir = C.cpy().sub(A);
		Vector3 ABDir = B.cpy().sub(A);
		Vector3 ABxAC = ABDir.cpy().crs(ACDir);

		// Normal to AC within the triangle's plane, pointing away from B.
		Vector3 ACxABxAC = ABxAC.cpy().crs(ACDir);
		
		if (ACxABxAC.dot(A0) > 0) 
		{
			// Project the origin ON TOP OF the AC segment
			if (ACDir.dot(A0) > 0) 
			{
				simplex.remove(B);
				
				ABDir = ACDir;
				ACDir = ABDir.cpy().crs(A0);
				
				final Vector3 XX = ACDir.cpy().crs(ABDir);
				newD.set(XX);
			}
			// Project the origin ON TOP OF the AB segment
			else if (ABDir.dot(A0) > 0) 
			{
				simplex.remove(C);
				
				final Vector3 tmp = ABDir.cpy();
				final Vector3 ABDirectionABC = tmp.crs(A0);
				final Vector3 newDirection = ABDirectionABC.crs(ABDir);
				newD.set(newDirection);
			}
			// Only A remains; search towards the origin
			else 
			{
				simplex.remove(B);
				simplex.remove(C);
				newD.set(A0);
			}
		}
		else 
		{
			final Vector3 ABxABC = ABDir.cpy().crs(ABxAC);
			
			if (ABxABC.dot(A0) > 0) 
			{
				if (ABDir.dot(A0) > 0) 
				{
					simplex.remove(C);
					
					final Vector3 tmp = ABDir.cpy();
					final Vector3 ABDirectionABC = tmp.crs(A0);
					final Vector3 newDirection = ABDirectionABC.crs(ABDir);
					newD.set(newDirection);
				} 
				// Only A remains; search towards the origin
				else 
				{
					simplex.remove(B);
					simplex.remove(C);
					newD.set(A0);
				}
			}
			// Go up or down on the triangle
			else 
			{
				// The normal is flipped in place so that the returned planeEq has the same
				// orientation as newD.
				if (ABxAC.dot(A0) > 0) 
					newD.set(ABxAC);
				else
					newD.set(ABxAC.scl(-1));

				planeEq = ABxAC;		
			}
		}
		
		return planeEq;
	}


	public ConvexHull rotate(final Quaternion rot)
	{
		rot.getAngleAround(Vector3.Y);
		rotation.getAngleAround(Vector3.Y);
		
		// Difference rotation from the recorded orientation to rot, so the hull ends at absolute
		// orientation rot: if 30 degrees about Y was recorded and rot is 45 degrees, the points
		// turn 15 degrees.
		final Quaternion r = rot.cpy().mul(rotation.cpy().conjugate());
		r.getAngleAround(Vector3.Y);
		
		centroid.sub(pivot);
		centroid.mul(r);
		centroid.add(pivot);

		for (final Vector3 v : points) 
		{
			v.sub(pivot);
			v.mul(r);
			v.add(pivot);
		}
		
		// Records rot as the new absolute orientation for the next call.
		rotation.set(rot);

		return this;
	}
}
