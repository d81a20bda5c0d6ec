package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class GeometryUtils {
  /**
   * Shared by every call of rayBoxIntersection, so those calls must not run concurrently on
   * different threads.
   */
  private static final Vector3 scratchVector = new Vector3();

  /**
   * Read from Gdx.graphics when the class is first loaded, so that must happen after the backend
   * has set Gdx.graphics. setScreenSize changes this same instance in place.
   */
  public static Rectangle screenBounds =
    new Rectangle(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

  public static int maxValue(Set<Integer> items) {
    // Starts at 0, so an empty set or one holding only negative values returns 0.
    int max = 0;
    for (int i : items) {
      max = i > max ? i : max;
    }
    return max;
  }

  /**
   * Projects point onto the line through a and b, without clamping
   *
   * @param a a point on the line
   * @param b another point on the line
   * @param c point to get projection of
   * @return projection of c onto the line
   */
  public static Vector3 projectOntoLine(Vector3 a, Vector3 b, Vector3 c) {
    // The result is a new vector, and the inputs are left unchanged. Example: a=(2,0,0),
    // b=(0,0,0), c=(1,5,0) gives (1,0,0).
    final Vector3 ab = a.cpy().sub(b).nor();
    final Vector3 projected = ab.scl(c.cpy().sub(b).dot(ab));
    return b.cpy().add(projected);
  }

  /**
   *  Projects a point into segment, clamping output to ends of segment
   *
   * @param a segment start
   * @param b segment end
   * @param c point to get projection of
   * @return projection to nearest point on segment
   */
  public static Vector3 closestPointOnSegment(Vector3 a, Vector3 b, Vector3 c) {
    // ab points from b toward a, and dot is the distance of c's foot along it, measured from b. At
    // either end the argument instance a or b itself is returned, not a copy.
    final Vector3 ab = a.cpy().sub(b).nor();
    final float dot = c.cpy().sub(b).dot(ab);
    return dot <= 0 ?
      b : (dot >= a.cpy().sub(b).len() ? a : b.cpy().add(ab.scl(dot)));
  }

  /**
   *  Projects a point into segment, clamping output to ends of segment
   *
   * @param a segment start
   * @param b segment end
   * @param c point to get projection of
   * @return projection to nearest point on segment
   */
  public static Vector2 closestPointOnSegment(Vector2 a, Vector2 b, Vector2 c) {
    // Same clamping as the Vector3 version. The end vectors are returned as the same instances
    // that were passed in.
    final Vector2 ab = a.cpy().sub(b).nor();
    final float dot = c.cpy().sub(b).dot(ab);
    return dot <= 0 ?
      b : (dot >= a.cpy().sub(b).len() ? a : b.cpy().add(ab.scl(dot)));
  }

  /**
   * Changes point in place and returns it. grid = 1000 rounds 1.23456 to 1.235.
   */
  public static Vector3 roundToGrid(Vector3 point, int grid) {
    return point.set(
      (float) Math.round(point.x * grid) / grid,
      (float) Math.round(point.y * grid) / grid,
      (float) Math.round(point.z * grid) / grid
    );
  }

  /**
   * The point of the list closest to target, or null for an empty list. The first wins a tie.
   */
  public static Vector2 nearestPoint(List<Vector2> points, Vector2 target) {
    Vector2 nearest = null;
    float best = Float.POSITIVE_INFINITY;
    for (Vector2 point : points) {
      final float distance = point.dst2(target);
      if (distance < best) {
        best = distance;
        nearest = point;
      }
    }
    return nearest;
  }

  /**
   * Changes point in place. 14.9 becomes 10 and 15 becomes 20.
   */
  public static Vector3 snapToTen(Vector3 point) {
    return point.set(
      Math.round(point.x / 10f) * 10f,
      Math.round(point.y / 10f) * 10f,
      Math.round(point.z / 10f) * 10f
    );
  }

  /** Test that x >= target - epsilon. */
  private static boolean isAtLeastWithin(float x, float target, float epsilon) {
    // Float.compare treats NaN as larger than every value, so a NaN x passes this test and fails
    // isAtMostWithin.
    return Float.compare(x, target - epsilon) >= 0;
  }

  /** Test that x <= target + epsilon. */
  public static boolean isAtMostWithin(float x, float target, float epsilon) {
    return Float.compare(x, target + epsilon) <= 0;
  }

  /** Test |x - target| < epsilon. */
  public static boolean isWithin(float x, float target, float epsilon) {
    // Strict: a difference exactly equal to epsilon fails, and NaN always fails.
    return Math.abs(x - target) < epsilon;
  }

  /**
   * Returns the position in the input list with the shortest distance from position.
   *
   * @param list A list that won't be {@code null}, but may be empty, of points.
   * @param position The point to search for the closest point in {@code list}.
   * @return The closest point in {@code list} to {@code position} or {@code (0,0)} if {@code list} is empty.
   */
  public static Vector2 findNearest(ArrayList<Vector2> list, Vector2 position) {
    // Ties keep the earlier element. The result is a new vector, so the list entries are never
    // returned directly.
    float nearestDistance = Float.POSITIVE_INFINITY;
    Vector2 nearest = new Vector2();
    for (Vector2 vector2 : list) {
      float distance = vector2.dst(position);
      if (distance < nearestDistance) {
        nearest.set(vector2);
        nearestDistance = distance;
      }
    }
    return nearest;
  }

  /**
   * Only corners lying on the side of the centroid opposite dir are scored, by their distance to
   * segment ab. The one with the strictly largest score is returned as a new vector. A tie or
   * all-zero scores returns (0,0).
   */
  public static Vector2 closestRectanglePoint(Vector2 a, Vector2 b, Rectangle r, Vector2 dir) {
    final Vector2 leftBottom = r.getPosition(new Vector2());
    final Vector2 rightBottom = leftBottom.cpy().add(r.width, 0);
    final Vector2 rightTop = leftBottom.cpy().add(r.width, r.height);
    final Vector2 leftTop = leftBottom.cpy().add(0, r.height);
    final Vector2 centroid = r.getCenter(new Vector2());

    final float bottomLeftDist = leftBottom.cpy().sub(centroid).dot(dir) < 0
      ? Intersector.distanceSegmentPoint(a, b, leftBottom) : 0;
    final float bottomRightDist = rightBottom.cpy().sub(centroid).dot(dir) < 0
      ? Intersector.distanceSegmentPoint(a, b, rightBottom) : 0;
    final float topLeftDist = leftTop.cpy().sub(centroid).dot(dir) < 0
      ? Intersector.distanceSegmentPoint(a, b, leftTop) : 0;
    final float topRightDist = rightTop.cpy().sub(centroid).dot(dir) < 0
      ? Intersector.distanceSegmentPoint(a, b, rightTop) : 0;

    return bottomLeftDist > bottomRightDist && bottomLeftDist > topLeftDist
      && bottomLeftDist > topRightDist ? leftBottom
      : bottomRightDist > bottomLeftDist && bottomRightDist > topLeftDist
      && bottomRightDist > topRightDist ? rightBottom
      : topLeftDist > bottomLeftDist && topLeftDist > bottomRightDist
      && topLeftDist > topRightDist ? leftTop
      : topRightDist > bottomLeftDist && topRightDist > bottomRightDist
      && topRightDist > topLeftDist ? rightTop
      : new Vector2();
  }

  /** Test if a non-null vector has an exactly zero component. */
  public static boolean hasZeroComponent(final Vector3 v) {
    // A null vector gives false.
    return v != null && (v.x == 0 || v.y == 0 || v.z == 0);
  }

  /** Test if the x,y, and z components are all finite. */
  public static boolean isFinite(Vector3 v) {
    return !Float.isNaN(v.x) && !Float.isInfinite(v.x)
      && !Float.isNaN(v.y) && !Float.isInfinite(v.y)
      && !Float.isNaN(v.z) && !Float.isInfinite(v.z);
  }

  /**
   * True if {@code c - a} points the same way as {@code b - a} and is not longer than it.
   * @return a boolean.
   */
  public static boolean isCollinearBetween(Vector3 a, Vector3 b, Vector3 c) {
    final Vector3 ab = b.cpy().sub(a);
    final Vector3 ac = c.cpy().sub(a);
    return ab.len() >= ac.len() && ab.isCollinear(ac) && !ab.isCollinearOpposite(ac);
  }

  public static void roundToThousandth(Vector3 ghostPoint) {
    roundToGrid(ghostPoint, 1000);
  }


  /**
   * Intersect three planes.
   *
   * @return The point where all three planes mutually intersect, or null if the determinant of
   * the normals is within 0.01 of zero.
   */
  public static Vector3 intersectPlanes(Plane p1, Plane p2, Plane p3) {
    // Scalar triple product n1 · (n2 × n3). Near zero means two or more normals are close to
    // parallel.
    final float det = p1.normal.x * p2.normal.y * p3.normal.z
      + p2.normal.x * p3.normal.y * p1.normal.z
      + p3.normal.x * p1.normal.y * p2.normal.z
      - p1.normal.x * p3.normal.y * p2.normal.z
      - p2.normal.x * p1.normal.y * p3.normal.z
      - p3.normal.x * p2.normal.y * p1.normal.z;

    if (isWithin(det, 0, 0.01f)) {
      return null;
    }

    final Vector3 point = p2.normal.cpy().crs(p3.normal).scl(p1.d);
    point.add(p3.normal.cpy().crs(p1.normal).scl(p2.d));
    point.add(p1.normal.cpy().crs(p2.normal).scl(p3.d)).scl(-1 / det);
    return point;
  }

  public static float minSize(float[] bounds) {
    return Math.min(bounds[5] - bounds[2],
                    Math.min(bounds[4] - bounds[1],
                             bounds[3] - bounds[0]));
  }

  /**
   * The reset state of a bounds array is all six entries at +infinity. A min of +infinity loses to
   * any real value in Math.min. An infinite max is read as "unset" by expandBounds, expandToPoint
   * and clampBound. isValid is false for it, so a reset box never intersects anything.
   */
  public static void resetBounds(float[] bounds) {
    for (int i = 0; i < 6; i++) {
      bounds[i] = Float.POSITIVE_INFINITY;
    }
  }

  /**
   * Grows a to include b, both laid out as {minX, minY, minZ, maxX, maxY, maxZ}. An infinite max
   * in a counts as unset and takes b's value.
   */
  public static void expandBounds(float[] a, float[] b) {
    for (int i = 0; i < a.length; i++) {
      a[i] = i < 3
        ? Math.min(a[i], b[i])
        : Float.isInfinite(a[i]) ? b[i] : Math.max(a[i], b[i]);
    }
  }

  public static void expandToPoint(float[] parentBounds, Vector3 point) {
    parentBounds[0] = Math.min(parentBounds[0], point.x);
    parentBounds[1] = Math.min(parentBounds[1], point.y);
    parentBounds[2] = Math.min(parentBounds[2], point.z);
    parentBounds[3] = Float.isInfinite(parentBounds[3]) ? point.x :
      Math.max(parentBounds[3], point.x);
    parentBounds[4] = Float.isInfinite(parentBounds[4]) ? point.y :
      Math.max(parentBounds[4], point.y);
    parentBounds[5] = Float.isInfinite(parentBounds[5]) ? point.z :
      Math.max(parentBounds[5], point.z);
  }

  /**
   * Min entries (index < 3) can only shrink and max entries can only grow. A max still at the
   * +infinity reset value is overwritten.
   */
  private static void clampBound(float[] bounds, int index, float clamped) {
    if (index < 3) {
      clamped = Math.min(bounds[index], clamped);
    } else if (!Float.isInfinite(bounds[index])) {
      clamped = Math.max(bounds[index], clamped);
    }
    bounds[index] = clamped;
  }

  public static Vector3 sizeOf(float[] bounds) {
    return new Vector3(bounds[3] - bounds[0],
                       bounds[4] - bounds[1],
                       bounds[5] - bounds[2]
    );
  }

  /**
   * Compares centre distance with summed half-sizes on each axis. Strict mode excludes boxes that
   * only touch on a face; non-strict counts them.
   */
  public static boolean intersects(float[] a, float[] b, boolean strict) {
    boolean intersects = true;
    if (!isValid(b) || !isValid(a)) {
      intersects = false;
    } else {
      final Vector3 centerB = centerOf(b);
      final Vector3 sizeB = sizeOf(b);
      final Vector3 centerA = centerOf(a);
      final Vector3 sizeA = sizeOf(a);
      final float xDistance = Math.abs(centerB.x - centerA.x);
      final float xSum = sizeB.x/2f + sizeA.x/2f;
      final float yDistance = Math.abs(centerB.y - centerA.y);
      final float ySum = sizeB.y/2f + sizeA.y/2f;
      final float zDistance = Math.abs(centerB.z - centerA.z);
      final float zSum = sizeB.z/2f + sizeA.z/2f;
      if (strict) {
        intersects = xDistance < xSum && yDistance < ySum && zDistance < zSum;
      } else {
        intersects = xDistance <= xSum && yDistance <= ySum && zDistance <= zSum;
      }
    }
    return intersects;
  }

  /**
   * Compares the plane's distance from the box centre with the box half-extent projected onto the
   * normal. The plane must pass more than 1 unit inside that extent to count.
   */
  public static boolean intersectsPlane(float[] bounds, Plane plane) {
    final Vector3 center = centerOf(bounds);
    final Vector3 size = sizeOf(bounds).scl(0.5f);
    final float minDistance = Math.abs(plane.distance(center));
    final float dh = size.x * Math.abs(plane.normal.x) + size.y * Math.abs(plane.normal.y);
    final float maxDistance = dh + size.z * Math.abs(plane.normal.z);
    return minDistance + 1 < maxDistance;
  }

  public static boolean isValid(float[] a) {
    // Every max must be strictly greater than its min, so zero-thickness boxes are invalid.
    return a[0] < a[3] && a[1] < a[4] && a[2] < a[5];
  }

  /**
   * Example: {0,0,0,10,4,2} gives (5,2,1).
   */
  public static Vector3 centerOf(float[] a) {
    return new Vector3(
      a[0] + (a[3] - a[0]) / 2f,
      a[1] + (a[4] - a[1]) / 2f,
      a[2] + (a[5] - a[2]) / 2f);
  }

  public static float volumeOf(float[] a){
    return (a[3] - a[0]) * (a[4] - a[1]) * (a[5] - a[2]);
  }

  /**
   * Extents are not clamped at zero, so this is meaningful only for boxes that overlap.
   */
  public static float intersectionVolume(float[] a, float[] b) {
    Vector3 maxPoint = new Vector3(b[3] > a[3] ? a[3] : b[3],
                                   b[4] > a[4] ? a[4] : b[4],
                                   b[5] > a[5] ? a[5] : b[5]);
    Vector3 minPoint = new Vector3(b[0] < a[0] ? a[0] : b[0],
                                   b[1] < a[1] ? a[1] : b[1],
                                   b[2] < a[2] ? a[2] : b[2]);
    Vector3 dimensions = maxPoint.sub(minPoint);

    return dimensions.x * dimensions.y * dimensions.z;
  }

  /**
   * Uses the non-strict test, so boxes touching on a face give a zero-thickness box. Disjoint
   * boxes give the reset state.
   */
  public static float[] intersection(final float[] a, final float[] b) {
    final float[] overlapping = new float[6];
    if (!intersects(a, b, false)){
      resetBounds(overlapping);
    } else {
      overlapping[0] = b[0] < a[0] ? a[0] : b[0];
      overlapping[1] = b[1] < a[1] ? a[1] : b[1];
      overlapping[2] = b[2] < a[2] ? a[2] : b[2];
      overlapping[3] = b[3] > a[3] ? a[3] : b[3];
      overlapping[4] = b[4] > a[4] ? a[4] : b[4];
      overlapping[5] = b[5] > a[5] ? a[5] : b[5];
    }

    return overlapping;
  }

  /**
   * Not symmetric: true when a contains b with 0.1 slack on each face, for example a =
   * {0,0,0,10,10,10} and b = {0.05,1,1,9.95,9,9}.
   */
  public static boolean isApproximatelyEqual(float[] a, float[] b) {
    return isAtMostWithin(a[0], b[0], 0.1f)
      && isAtMostWithin(a[1], b[1], 0.1f)
      && isAtMostWithin(a[2], b[2], 0.1f)
      && isAtLeastWithin(a[3], b[3], 0.1f)
      && isAtLeastWithin(a[4], b[4], 0.1f)
      && isAtLeastWithin(a[5], b[5], 0.1f);
  }

  /**
   * Not symmetric: true when a contains b within epsilon on every face.
   */
  public static boolean isNearlyEqual(BoundingBox a, BoundingBox b, float epsilon){
    return isAtMostWithin(a.min.x, b.min.x, epsilon)
      && isAtMostWithin(a.min.y, b.min.y, epsilon)
      && isAtMostWithin(a.min.z, b.min.z, epsilon)
      && isAtLeastWithin(a.max.x, b.max.x, epsilon)
      && isAtLeastWithin(a.max.y, b.max.y, epsilon)
      && isAtLeastWithin(a.max.z, b.max.z, epsilon);
  }

  /**
   * True when the point lies inside bounds, with epsilon slack on each face.
   */
  public static boolean boundsNearPoint(float[] bounds, Vector3 point, float epsilon) {
    return isAtMostWithin(bounds[0], point.x, epsilon)
      && isAtMostWithin(bounds[1], point.y, epsilon)
      && isAtMostWithin(bounds[2], point.z, epsilon)
      && isAtLeastWithin(bounds[3], point.x, epsilon)
      && isAtLeastWithin(bounds[4], point.y, epsilon)
      && isAtLeastWithin(bounds[5], point.z, epsilon);
  }

  public static void setBounds(float[] bounds, Vector3 min, Vector3 max) {
    bounds[0] = min.x;
    bounds[1] = min.y;
    bounds[2] = min.z;
    bounds[3] = max.x;
    bounds[4] = max.y;
    bounds[5] = max.z;
  }

  /**
   * Tests whether any of the given query strings matches an entry of the given list.
   * @param getExistingTexture       The strings to search in.
   * @param queryStrings       The query strings to look for.
   * @param contains       If true, a query string matches when it contains an entry;
   *                       otherwise it has to equal one.
   * @return true if any of the query strings matches.
   */
  public static boolean containsAny(
    ArrayList<String> getExistingTexture, List<String> queryStrings, boolean contains) {
    // In contains mode the query must contain an entry as a substring. The labelled break leaves
    // both loops on the first match. An empty query list gives false.
    boolean found = false;
    if (!queryStrings.isEmpty()) {
      outer:
      for (String match : queryStrings) {
        if (contains) {
          for (String ex : getExistingTexture) {
            if (match.contains(ex)) {
              found = true;
              break outer;
            }
          }
        } else {
          if (getExistingTexture.contains(match)) {
            found = true;
            break;
          }
        }
      }
    }
    return found;
  }

  /**
   * Moves the face at cornerIndex toward val, but stops at the facing side of a neighbour.
   * (cornerIndex + 3) % 6 pairs a min face with the max face of the same axis and the other way
   * round: 0 with 3, 4 with 1. If no neighbour strictly overlaps the trial box, val is applied
   * unchanged.
   */
  public static void snapToNeighbors(int cornerIndex, float[] bounds, Array<float[]> neighbors, float val) {
    Array<float[]> overlapping = new Array<>();
    // Trial box with the move applied; bounds itself is changed only at the end.
    float[] clamped = new float[6];
    System.arraycopy(bounds, 0, clamped, 0, 6);
    clampBound(clamped, cornerIndex, val);

    for (float[] other : neighbors) {
      if (GeometryUtils.intersects(clamped, other, true)) {
        overlapping.add(other);
      }
    }

    float closest = Float.POSITIVE_INFINITY;
    for (float[] other : overlapping) {
      // Picks the neighbour with the smallest distance between bounds[cornerIndex] and its facing side.
      float distance = Math.abs(bounds[cornerIndex] - other[(cornerIndex + 3) % 6]);
      if (distance < closest) {
        closest = distance;
        val = other[(cornerIndex + 3) % 6];
      }
    }

    clampBound(bounds, cornerIndex, val);
  }

  public static boolean containsIdentical(Object[] objects, Object object) {
    boolean found = false;
    for (Object target : objects) {
      // Compares references, not equals().
      if (object == target) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Intersects the ray starting at {@code orig} with direction {@code ray} with the
   * axis-aligned box given by {@code boundsMin} and {@code boundsMax}. Only the faces
   * that the ray's start point lies outside of are tested.
   *
   * @param orig   The ray's start point.
   * @param ray   The ray's direction.
   * @param boundsMin   The min of bounds the ray should be tested for intersection.
   * @param boundsMax   The max of bounds the ray should be tested for intersection.
   * @param intersection Receives the nearest intersection point if not null.
   * @return Whether the ray hits the box.
   */
  public static boolean rayBoxIntersection(Vector3 orig,
                                           Vector3 ray,
                                           Vector3 boundsMin,
                                           Vector3 boundsMax,
                                           Vector3 intersection) {
    // Only faces the origin lies outside of and that the ray moves toward are tested. An origin
    // inside the box therefore reports no hit. lowest keeps the smallest t, so the nearest entry
    // face wins.
    float lowest = 0;
    boolean hit = false;

    // Check for ray intersection against x = min
    if (orig.x <= boundsMin.x && ray.x > 0) {
      float t = (boundsMin.x - orig.x) / ray.x;
      if (t >= 0) {
        // Substitute t into ray equation to get intersection point
        scratchVector.set(ray).scl(t).add(orig);
        if (scratchVector.y >= boundsMin.y && scratchVector.y <= boundsMax.y
          && scratchVector.z >= boundsMin.z && scratchVector.z <= boundsMax.z) {
          lowest = t;
          hit = true;
        }
      }
    }
    // Check for ray intersection against x = max
    if (orig.x >= boundsMax.x && ray.x < 0) {
      float t = (boundsMax.x - orig.x) / ray.x;
      if (t >= 0) {
        // Substitute t into ray equation to get intersection point
        scratchVector.set(ray).scl(t).add(orig);
        if (scratchVector.y >= boundsMin.y && scratchVector.y <= boundsMax.y
          && scratchVector.z >= boundsMin.z && scratchVector.z <= boundsMax.z && (!hit || t
          < lowest)) {
          lowest = t;
          hit = true;
        }
      }
    }
    // Check for ray intersection against y = min
    if (orig.y <= boundsMin.y && ray.y > 0) {
      float t = (boundsMin.y - orig.y) / ray.y;
      if (t >= 0) {
        // Substitute t into ray equation to get intersection point
        scratchVector.set(ray).scl(t).add(orig);
        if (scratchVector.x >= boundsMin.x && scratchVector.x <= boundsMax.x
          && scratchVector.z >= boundsMin.z && scratchVector.z <= boundsMax.z && (!hit || t
          < lowest)) {
          lowest = t;
          hit = true;
        }
      }
    }
    // Check for ray intersection against y = max
    if (orig.y >= boundsMax.y && ray.y < 0) {
      float t = (boundsMax.y - orig.y) / ray.y;
      if (t >= 0) {
        // Substitute t into ray equation to get intersection point
        scratchVector.set(ray).scl(t).add(orig);
        if (scratchVector.x >= boundsMin.x && scratchVector.x <= boundsMax.x
          && scratchVector.z >= boundsMin.z && scratchVector.z <= boundsMax.z && (!hit || t
          < lowest)) {
          lowest = t;
          hit = true;
        }
      }
    }
    // Check for ray intersection against z = min
    if (orig.z <= boundsMin.z && ray.z > 0) {
      float t = (boundsMin.z - orig.z) / ray.z;
      if (t >= 0) {
        // Substitute t into ray equation to get intersection point
        scratchVector.set(ray).scl(t).add(orig);
        if (scratchVector.x >= boundsMin.x && scratchVector.x <= boundsMax.x
          && scratchVector.y >= boundsMin.y && scratchVector.y <= boundsMax.y && (!hit || t
          < lowest)) {
          lowest = t;
          hit = true;
        }
      }
    }
    // Check for ray intersection against z = max
    if (orig.z >= boundsMax.z && ray.z < 0) {
      float t = (boundsMax.z - orig.z) / ray.z;
      if (t >= 0) {
        // Substitute t into ray equation to get intersection point
        scratchVector.set(ray).scl(t).add(orig);
        if (scratchVector.x >= boundsMin.x && scratchVector.x <= boundsMax.x
          && scratchVector.y >= boundsMin.y && scratchVector.y <= boundsMax.y && (!hit || t
          < lowest)) {
          lowest = t;
          hit = true;
        }
      }
    }

    if (hit && intersection != null) {
      intersection.set(ray).scl(lowest).add(orig);
      // HACK: sometimes already tiny inaccuracies cause an instersection point slightly outside
      // of the bounds. In these cases, clamp it so it lies inside again.
      if (intersection.x < boundsMin.x) {
        intersection.x = boundsMin.x;
      } else if (intersection.x > boundsMax.x) {
        intersection.x = boundsMax.x;
      }
      if (intersection.y < boundsMin.y) {
        intersection.y = boundsMin.y;
      } else if (intersection.y > boundsMax.y) {
        intersection.y = boundsMax.y;
      }
      if (intersection.z < boundsMin.z) {
        intersection.z = boundsMin.z;
      } else if (intersection.z > boundsMax.z) {
        intersection.z = boundsMax.z;
      }
    }
    return hit;
  }

  public static Vector3 minOfCorners(
    Vector3 c000, Vector3 c001, Vector3 c010, Vector3 c011,
    Vector3 c100, Vector3 c101, Vector3 c110, Vector3 c111) {
    return new Vector3(minOf(c000.x, c001.x, c010.x, c011.x, c100.x, c101.x, c110.x, c111.x),
                       minOf(c000.y, c001.y, c010.y, c011.y, c100.y, c101.y, c110.y, c111.y),
                       minOf(c000.z, c001.z, c010.z, c011.z, c100.z, c101.z, c110.z, c111.z));
  }

  public static Vector3 maxOfCorners(
    Vector3 c000, Vector3 c001, Vector3 c010, Vector3 c011,
    Vector3 c100, Vector3 c101, Vector3 c110, Vector3 c111) {
    return new Vector3(maxOf(c000.x, c001.x, c010.x, c011.x, c100.x, c101.x, c110.x, c111.x),
                       maxOf(c000.y, c001.y, c010.y, c011.y, c100.y, c101.y, c110.y, c111.y),
                       maxOf(c000.z, c001.z, c010.z, c011.z, c100.z, c101.z, c110.z, c111.z));
  }

  /**
   * Reads exactly the first 8 arguments. Fewer throws, and extra ones are ignored.
   */
  private static float minOf(float... components) {
    float min = Float.POSITIVE_INFINITY;
    for (int i = 0; i < 8; i++) {
      min = Math.min(min, components[i]);
    }
    return min;
  }

  /**
   * Unlike minOf, uses every argument. With none it returns -infinity.
   */
  public static float maxOf(float... components) {
    float max = Float.NEGATIVE_INFINITY;
    for (float component : components) {
      max = Math.max(max, component);
    }
    return max;
  }

  public static void setScreenSize(int width, int height) {
    screenBounds.set(0, 0, width, height);
  }

  public static boolean isNearZero(Vector3 in) {
    return isWithin(in.x, 0, 0.1f)
      && isWithin(in.y, 0, 0.1f)
      && isWithin(in.z, 0, 0.1f);
  }

  /**
   * True if a is below b on any single axis, not all of them.
   */
  public static boolean hasComponentLessThan(Vector3 a, Vector3 b){
    return a.x < b.x
      || a.y < b.y
      || a.z < b.z;
  }

  public static boolean isValidRotation(Quaternion rotation) {
    // An all-zero quaternion is rejected along with any NaN or infinite component.
    return !(rotation.x == 0 && rotation.y == 0 && rotation.z == 0 && rotation.w == 0)
      && !Float.isInfinite(rotation.x) && !Float.isNaN(rotation.x)
      && !Float.isInfinite(rotation.y) && !Float.isNaN(rotation.y)
      && !Float.isInfinite(rotation.z) && !Float.isNaN(rotation.z)
      && !Float.isInfinite(rotation.w) && !Float.isNaN(rotation.w);
  }
}
