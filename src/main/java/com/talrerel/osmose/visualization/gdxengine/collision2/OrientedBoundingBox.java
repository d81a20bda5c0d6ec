/*
 * Models a box with any orientation, given by a center (centroid), three unit axes, full
 * dimensions and a pivot, from which updateCorners derives eight corners, twelve edges and the
 * points array. rotation3 is rebuilt from the axes by computeAxisMatrix and turns world offsets
 * into box-local coordinates, while its transpose turns them back, so containment, face, ray and
 * extend tests become axis-aligned checks in local space. Overlap is tested two ways: intersects
 * runs a 15-axis separating-axis test and stores per-axis results that getContactAxes reads
 * afterwards, and overlapsConvex runs a GJK search over the Minkowski difference whose last
 * simplex stays in supportPoints for computePenetration to expand. Moves, rotations and transforms
 * either go through setBounds, which also recreates the per-axis maps, or change fields in place
 * and then call updateCorners.
 */
package com.talrerel.osmose.visualization.gdxengine.collision2;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.LineSegment;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Box given by center, three unit axes, full dimensions along those axes and a pivot for
 * rotations. The eight corner fields, the edges and the inherited vertices are derived from these
 * by updateCorners, so any change to center, axes or dimensions must be followed by updateCorners
 * or setBounds.
 */
public final class OrientedBoundingBox extends ConvexHull implements Serializable {

  /**
   * FACE_ERROR is what findFace and findFaceAmong return when no face matches; getFacePlane maps
   * it to a default Plane, and isOnFace never matches it.
   */
  public enum Face {
    FACE_X_POS,
    FACE_X_NEG,
    FACE_Y_POS,
    FACE_Y_NEG,
    FACE_Z_POS,
    FACE_Z_NEG,
    FACE_ERROR
  }

  /// ///////////////////// Corners /////////////////////
  // Named by the sign of their local x, y and z coordinates (N = negative, P = positive)

  private final Vector3 cornerNNN;
  private final Vector3 cornerNNP;
  private final Vector3 cornerNPP;
  private final Vector3 cornerNPN;
  private final Vector3 cornerPNN;
  private final Vector3 cornerPNP;
  private final Vector3 cornerPPP;
  private final Vector3 cornerPPN;

  /// ///////////////////// Edges /////////////////////

  public final LineSegment edgePPPtoPNP = new LineSegment();
  public final LineSegment edgePPNtoPNN = new LineSegment();
  public final LineSegment edgePPPtoPPN = new LineSegment();
  public final LineSegment edgePNNtoPNP = new LineSegment();
  public final LineSegment edgeNPPtoNNP = new LineSegment();

  public final LineSegment edgeNPNtoNNN = new LineSegment();

  public final LineSegment edgeNNNtoNNP = new LineSegment();

  public final LineSegment edgeNPNtoNPP = new LineSegment();

  public final LineSegment edgeNPPtoPPP = new LineSegment();

  public final LineSegment edgeNNPtoPNP = new LineSegment();

  public final LineSegment edgeNPNtoPPN = new LineSegment();

  public final LineSegment edgePNNtoNNN = new LineSegment();

  /**
   * Point that rotateAroundCenter, rotateRounded and applyTransform turn the box about; setBounds,
   * setFromBox and setFromPoints set it, while moveBy, moveUp and expand leave it where it is.
   */
  public final Vector3 pivot = new Vector3();

  /**
   * Refers to the same twelve edge objects as the fields above, so the endpoints updateCorners
   * writes into them show through this list; the list order differs from the field order.
   */
  public final ArrayList<LineSegment> edges =
      new ArrayList<>(
          Arrays.asList(
              edgeNPPtoPPP,
              edgeNNPtoPNP,
              edgeNPNtoPPN,
              edgePNNtoNNN,
              edgePPPtoPNP,
              edgePPNtoPNN,
              edgeNPPtoNNP,
              edgeNPNtoNNN,
              edgeNNNtoNNP,
              edgeNPNtoNPP,
              edgePPPtoPPN,
              edgePNNtoPNP));

  /**
   * Simplex vertices of the Minkowski difference (this box minus the other). overlapsConvex clears
   * and fills it; computePenetration starts from whatever is left here, and findClosestFace
   * replaces it with one triangle per round.
   */
  private final ArrayList<Vector3> supportPoints = new ArrayList<>();
  // Orientation of the box
  public Vector3 axisZ = new Vector3();
  public Vector3 axisX = new Vector3();
  public Vector3 axisY = new Vector3();
  /**
   * Keyed by this box's own three axis vectors: intersects records for each whether it counted as
   * separating, and getContactAxes reads it. It is only ever created in setBounds, which replaces
   * it with an empty map.
   */
  private Map<Vector3, Boolean> axisSeparated;
  /**
   * Rows are axisX, axisY and axisZ, so v.mul(rotation3) gives the coordinates of a world vector v
   * along the box axes and the transpose maps local coordinates back to world; it must be rebuilt
   * whenever the axes change, before updateCorners runs.
   */
  private Matrix3 rotation3 = new Matrix3();
  /**
   * For each of this box's axes, dist = ra - rb - |d| from the last intersects call; two boxes
   * with half sizes 1 and centers 3 apart along x store 1 - 1 - 3 = -3 for axisX.
   */
  public Map<Vector3, Float> axisDistances;
  /**
   * Full edge lengths along axisX, axisY and axisZ, not half lengths; updateCorners halves them.
   * setBounds replaces this object with a copy, so a reference held across a setBounds call goes
   * stale.
   */
  public Vector3 dimensions = new Vector3();

  /// ////////////////////////////////////////////////////////////////////////////
  // / PUBLIC INTERFACE FOR CONVEX HULL
  /// ////////////////////////////////////////////////////////////////////////////

  @Override
  public ConvexHull transform(Matrix4 transformMatrix) {
    // Modifies this box and returns it rather than a transformed copy.
    return applyTransform(transformMatrix);
  }

  @Override
  public ConvexHull rotate(Quaternion rotation) {
    // rotateRounded sets the axes to the rotation of the world axes and rounds them, so the
    // quaternion acts as an absolute orientation; rotateAroundCenter is the composing variant.
    return rotateRounded(rotation);
  }

  @Override
  public ConvexHull translate(Vector3 translation) {
    // Moves centroid and rebuilds corners; the pivot stays where it is, so later rotations still
    // turn about the old pivot position.
    return moveBy(translation);
  }

  @Override
  public ConvexHull rotateAround(Vector3 pivot, Quaternion rotation) {
    // Modifies this box in place; call copy() first to keep the original.
    return rotateAroundPoint(pivot, rotation);
  }

  @Override
  public ConvexHull copy() {
    // Returns an independent box: duplicate hands copies of every vector to the private
    // constructor, which normalizes the axes.
    return duplicate();
  }

  /// ////////////////////////////////////////////////////////////////////////////
  // / CONSTRUCTORS
  /// ////////////////////////////////////////////////////////////////////////////

  public OrientedBoundingBox() {
    cornerNNN = new Vector3();
    cornerNNP = new Vector3();
    cornerNPP = new Vector3();
    cornerNPN = new Vector3();
    cornerPNN = new Vector3();
    cornerPNP = new Vector3();
    cornerPPP = new Vector3();
    cornerPPN = new Vector3();
    // Center at the origin with world axes and zero dimensions, so hasVolume is false and merge or
    // extendToInclude treat a default box as empty.
    setBounds(
        new Vector3(),
        Vector3.X.cpy(),
        Vector3.Y.cpy(),
        Vector3.Z.cpy(),
        new Vector3(),
        new Vector3());
  }

  public OrientedBoundingBox(Vector3 corner000, Vector3 corner111) {
    cornerNNN = new Vector3();
    cornerNNP = new Vector3();
    cornerNPP = new Vector3();
    cornerNPN = new Vector3();
    cornerPNN = new Vector3();
    cornerPNP = new Vector3();
    cornerPPP = new Vector3();
    cornerPPN = new Vector3();
    // Either pair of opposite corners works, in either order, because setFromPoints takes absolute
    // sizes; the pivot becomes the center.
    setFromPoints(corner000, corner111);
  }

  public OrientedBoundingBox(Vector3 center, Vector3 axisZ, Vector3 dimensions) {
    cornerNNN = new Vector3();
    cornerNNP = new Vector3();
    cornerNPP = new Vector3();
    cornerNPN = new Vector3();
    cornerPNN = new Vector3();
    cornerPNP = new Vector3();
    cornerPPP = new Vector3();
    cornerPPN = new Vector3();
    // axisX is world Y crossed with axisZ and axisY is world Y itself: axisZ = (0,0,1) gives axisX
    // = (1,0,0). The axes are mutually orthogonal only when axisZ has no Y component, an axisZ
    // parallel to Y gives a zero axisX and so no volume, and the pivot is the origin, not the
    // center.
    setBounds(center, Vector3.Y.cpy().crs(axisZ), Vector3.Y, axisZ, dimensions, new Vector3());
  }

  private OrientedBoundingBox(
      Vector3 center,
      Vector3 axisX,
      Vector3 axisY,
      Vector3 axisZ,
      Vector3 dimensions,
      Vector3 pivot) {
    cornerNNN = new Vector3();
    cornerNNP = new Vector3();
    cornerNPP = new Vector3();
    cornerNPN = new Vector3();
    cornerPNN = new Vector3();
    cornerPNP = new Vector3();
    cornerPPP = new Vector3();
    cornerPPN = new Vector3();
    // nor() normalizes the caller's vectors in place before setBounds copies them; duplicate
    // passes copies, so its source box is left untouched.
    setBounds(center, axisX.nor(), axisY.nor(), axisZ.nor(), dimensions, pivot);
  }

  public OrientedBoundingBox(BoundingBox box) {
    cornerNNN = new Vector3();
    cornerNNP = new Vector3();
    cornerNPP = new Vector3();
    cornerNPN = new Vector3();
    cornerPNN = new Vector3();
    cornerPNP = new Vector3();
    cornerPPP = new Vector3();
    cornerPPN = new Vector3();
    // Keeps the box axis-aligned: world axes, the box's center and dimensions, and the pivot at
    // the center.
    setFromBox(box);
  }

  public OrientedBoundingBox(OrientedBoundingBox obb) {
    cornerNNN = new Vector3();
    cornerNNP = new Vector3();
    cornerNPP = new Vector3();
    cornerNPN = new Vector3();
    cornerPNN = new Vector3();
    cornerPNP = new Vector3();
    cornerPPP = new Vector3();
    cornerPPN = new Vector3();
    // Copies center, axes, dimensions and pivot; the per-axis maps from intersects start empty and
    // supportPoints is not carried over.
    setFromOrientedBox(obb);
  }

  /// ////////////////////////////////////////////////////////////////////////////
  // / PROPERTY GETTERS
  /// ////////////////////////////////////////////////////////////////////////////

  public Vector3 getCenter(final Vector3 out) {
    return out.set(centroid);
  }

  public float getCenterX() {
    return centroid.x;
  }

  public float getCenterY() {
    return centroid.y;
  }

  public float getCenterZ() {
    return centroid.z;
  }

  public Vector3 getCornerNNN(final Vector3 tmpCorner) {
    return tmpCorner.set(cornerNNN);
  }

  public Vector3 getCornerNNP(final Vector3 tmpCorner) {
    return tmpCorner.set(cornerNNP);
  }

  public Vector3 getCornerNPN(final Vector3 tmpCorner) {
    tmpCorner.set(cornerNPN);
    return tmpCorner;
  }

  public Vector3 getCornerNPP(final Vector3 tmpCorner) {
    tmpCorner.set(cornerNPP);
    return tmpCorner;
  }

  public Vector3 getCornerPNN(final Vector3 tmpCorner) {
    tmpCorner.set(cornerPNN);
    return tmpCorner;
  }

  public Vector3 getCornerPNP(final Vector3 tmpCorner) {
    tmpCorner.set(cornerPNP);
    return tmpCorner;
  }

  public Vector3 getCornerPPN(final Vector3 tmpCorner) {
    tmpCorner.set(cornerPPN);
    return tmpCorner;
  }

  public Vector3 getCornerPPP(final Vector3 tmpCorner) {
    tmpCorner.set(cornerPPP);
    return tmpCorner;
  }

  /// ////////////////////////////////////////////////////////////////////////////
  // / UTILS
  /// ////////////////////////////////////////////////////////////////////////////

  private Vector3[] corners() {
    // Each entry is a copy, so callers may change or keep them without touching the corner fields.
    // The order puts each corner four places from its opposite (NNN with PPP, NNP with PPN, NPN
    // with PNP, NPP with PNN), which extendToInclude relies on.
    return new Vector3[] {
      cornerNNN.cpy(),
      cornerNNP.cpy(),
      cornerNPN.cpy(),
      cornerNPP.cpy(),
      cornerPPP.cpy(),
      cornerPPN.cpy(),
      cornerPNP.cpy(),
      cornerPNN.cpy()
    };
  }

  public Vector3 getDimensionsInto(final Vector3 tmpDimensions) {
    return tmpDimensions.set(dimensions);
  }

  @Override
  public Vector3 getDimensions() {
    // Returns a copy; getDimensionsInto fills a caller's vector instead and avoids the allocation.
    return dimensions.cpy();
  }

  @Override
  public Vector3 getPivot() {
    return pivot.cpy();
  }

  @Override
  public void setPivot(Vector3 pivot) {
    // Only the value is copied; the corners do not move, and the new pivot matters only for the
    // next rotation or transform.
    this.pivot.set(pivot);
  }

  public Vector3 getFirstCorner(final Vector3 tmpFirstCorner) {
    // corners() returns copies, so overwriting currentMax below changes only this local array,
    // never cornerNNN.
    final Vector3[] corners = corners();
    Vector3 currentMax = corners[0];
    int i = 0;
    // Visits corners 1 to 7 in corners() order and takes a candidate when all three of its
    // components pass GeometryUtils.isAtMostWithin against the current choice with tolerance 1e-8.
    while (++i < 8) {
      final Vector3 corner = corners[i];
      if (GeometryUtils.isAtMostWithin(corner.x, currentMax.x, 1e-08f)
          && GeometryUtils.isAtMostWithin(corner.y, currentMax.y, 1e-08f)
          && GeometryUtils.isAtMostWithin(corner.z, currentMax.z, 1e-08f)) currentMax.set(corner);
    }
    return tmpFirstCorner.set(currentMax);
  }

  public OrientedBoundingBox setFromBox(final BoundingBox AABoundingBox) {
    // The pivot is set to the box center, so later rotations turn the box in place until the pivot
    // is changed.
    return setBounds(
        AABoundingBox.getCenter(new Vector3()),
        Vector3.X.cpy(),
        Vector3.Y.cpy(),
        Vector3.Z.cpy(),
        AABoundingBox.getDimensions(new Vector3()),
        AABoundingBox.getCenter(new Vector3()));
  }

  public OrientedBoundingBox setFromOrientedBox(final OrientedBoundingBox obb) {
    // Copies each vector, so later in-place changes to obb's fields do not leak into this box.
    return setBounds(
        obb.centroid.cpy(),
        obb.axisX.cpy(),
        obb.axisY.cpy(),
        obb.axisZ.cpy(),
        obb.dimensions.cpy(),
        obb.pivot.cpy());
  }

  public OrientedBoundingBox setBounds(
      Vector3 newCenter,
      Vector3 newAxisX,
      Vector3 newAxisY,
      Vector3 newAxisZ,
      Vector3 dimensions,
      Vector3 newPivot) {
    // Center and dimensions are copied and the axes copied then normalized, so the caller's
    // vectors are never kept or changed; the pivot keeps its own object and only takes the value.
    centroid = newCenter.cpy();
    this.dimensions = dimensions.cpy();
    this.axisZ = newAxisZ.cpy().nor();
    this.axisY = newAxisY.cpy().nor();
    this.axisX = newAxisX.cpy().nor();
    // resultingAxes refers to the new axis fields themselves; computeAxisMatrix only reads them.
    final ArrayList<Vector3> startingAxes =
        new ArrayList<>(Arrays.asList(Vector3.X.cpy(), Vector3.Y.cpy(), Vector3.Z.cpy()));
    final ArrayList<Vector3> resultingAxes = new ArrayList<>(Arrays.asList(this.axisX, this.axisY, this.axisZ));
    pivot.set(newPivot);
    // rotation3 has to come from the new axes before updateCorners, which turns local corner
    // offsets into world points with its transpose.
    rotation3 = computeAxisMatrix(startingAxes, resultingAxes);
    updateCorners();
    // Fresh maps drop the results of any earlier intersects call, which were keyed by the old axis
    // objects.
    axisSeparated = new HashMap<>();
    axisDistances = new HashMap<>();
    return this;
  }

  private OrientedBoundingBox setFromPoints(Vector3 cornerA, Vector3 cornerB) {
    // Example: (2,0,5) and (0,4,1) give size (-2,4,-4), made (2,4,4) below, with center and pivot
    // at (1,2,3); the box stays world-aligned.
    final Vector3 size = cornerB.cpy().sub(cornerA);
    return this.setBounds(
        midpoint(cornerA, cornerB),
        Vector3.X.cpy(),
        Vector3.Y.cpy(),
        Vector3.Z.cpy(),
        size.set(Math.abs(size.x), Math.abs(size.y), Math.abs(size.z)),
        midpoint(cornerA, cornerB));
  }

  /**
   * Infinite corners and dimensions make hasVolume() false, so merge and extendToInclude treat the
   * box as empty. rotation3 and pivot keep their previous values.
   */
  public OrientedBoundingBox reset() {
    this.centroid.set(0, 0, 0);
    this.axisX.set(Vector3.X.cpy());
    this.axisZ.set(Vector3.Z.cpy());
    this.axisY.set(Vector3.Y.cpy());
    setInfinite(cornerNNN);
    setInfinite(cornerNNP);
    setInfinite(cornerNPN);
    setInfinite(cornerPNP);
    setInfinite(cornerNPP);
    setInfinite(cornerPPN);
    setInfinite(cornerPNN);
    setInfinite(cornerPPP);
    setInfinite(dimensions);
    return this;
  }

  public OrientedBoundingBox duplicate() {
    // Goes through the private constructor, which normalizes the copied axes; the per-axis maps
    // and supportPoints of the result start empty.
    return new OrientedBoundingBox(centroid.cpy(), axisX.cpy(), axisY.cpy(), axisZ.cpy(), dimensions.cpy(), pivot.cpy());
  }

  public OrientedBoundingBox extendToInclude(final Vector3 point) {
    OrientedBoundingBox box;
    // Three outcomes: a contained point returns a copy and leaves this box as it was; a box
    // without volume is rebuilt in place to span from the origin to the point; otherwise this box
    // grows in place and keeps its axes. merge relies on the in-place change and ignores the
    // return value.
    if (contains(point)) box = duplicate();
    else if (!hasVolume()) box = setFromPoints(Vector3.Zero, point);
    else {
      // The nearest corner is the one that moves and its opposite corner stays fixed.
      // getNearestCorner gives null only when no corner is nearer than infinity, as for an
      // infinite or NaN point, and then an unchanged copy is returned.
      final Vector3 outCorner = getNearestCorner(point);
      if (outCorner != null) {
        final Matrix3 inverseR3 = new Matrix3(rotation3).transpose();
        final Vector3 newOutCorner = new Vector3();
        // Both the point and the moving corner go into box-local coordinates, where every face is
        // level with an axis and the growth can be done per component.
        final Vector3 newPoint = point.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCorner = outCorner.cpy().sub(centroid).mul(rotation3);
        // For the chosen corner, each local component takes whichever of point and corner lies
        // further outward in that corner's sign: max for P, min for N. With a world-aligned box at
        // the origin, dimensions (2,2,2) and point (3,0.5,-0.5), the nearest corner is PPN
        // (1,1,-1) and the new corner becomes (max(3,1), max(0.5,1), min(-0.5,-1)) = (3,1,-1).
        if (outCorner.equals(cornerPNN))
          newOutCorner.set(
              newPoint.x > newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y < newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z < newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerPPN))
          newOutCorner.set(
              newPoint.x > newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y > newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z < newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerPPP))
          newOutCorner.set(
              newPoint.x > newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y > newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z > newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerPNP))
          newOutCorner.set(
              newPoint.x > newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y < newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z > newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerNPN))
          newOutCorner.set(
              newPoint.x < newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y > newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z < newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerNNP))
          newOutCorner.set(
              newPoint.x < newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y < newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z > newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerNPP))
          newOutCorner.set(
              newPoint.x < newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y > newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z > newCorner.z ? newPoint.z : newCorner.z);
        else if (outCorner.equals(cornerNNN))
          newOutCorner.set(
              newPoint.x < newCorner.x ? newPoint.x : newCorner.x,
              newPoint.y < newCorner.y ? newPoint.y : newCorner.y,
              newPoint.z < newCorner.z ? newPoint.z : newCorner.z);
        // Back to world coordinates through the transpose of rotation3, then shifted by the
        // center.
        newOutCorner.mul(inverseR3).add(centroid);
        final Vector3[] corners = corners();
        Vector3 inCorner = null;
        // The opposite corner is four positions away in corners()
        for (int i = 0; i < 8; i++) {
          // Vector3.equals compares values, which is needed because outCorner and corners[i] are
          // separate copies of the same field.
          if (outCorner.equals(corners[i])) {
            if (i <= 3) inCorner = corners[i + 4];
            else inCorner = corners[i - 4];
            break;
          }
        }
        // Continuing the example: inCorner is NNP (-1,-1,1), so newCenter is (1,0,0), and the
        // local half extent |newCenter - newOutCorner| = (2,1,1) doubles to dimensions (4,2,2);
        // the box now spans x from -1 to 3.
        final Vector3 newCenter = midpoint(inCorner, newOutCorner);
        final Vector3 _dimensions = newCenter.cpy().sub(newOutCorner);
        _dimensions.mul(rotation3);
        _dimensions.set(Math.abs(_dimensions.x), Math.abs(_dimensions.y), Math.abs(_dimensions.z));
        // setBounds copies the axes it is given and sets pivot from itself, then rebuilds
        // rotation3, the corners and the per-axis maps.
        return setBounds(newCenter, axisX, axisY, axisZ, _dimensions.scl(2), pivot);
      }
      box = duplicate();
    }
    return box;
  }

  @Override
  public boolean hasVolume() {
    // Empty means all three dimensions zero, any axis zero, all three dimensions infinite (as
    // after reset) or all three NaN; a single zero, infinite or NaN dimension still counts as
    // having volume.
    return !(dimensions.isZero())
        && !axisZ.isZero()
        && !axisX.isZero()
        && !axisY.isZero()
        && !(Float.isInfinite(dimensions.x)
            && Float.isInfinite(dimensions.y)
            && Float.isInfinite(dimensions.z))
        && !(Float.isNaN(dimensions.x)
            && Float.isNaN(dimensions.y)
            && Float.isNaN(dimensions.z));
  }

  public OrientedBoundingBox merge(final OrientedBoundingBox obb) {
    OrientedBoundingBox newOBB;
    if (hasVolume()) {
      // Every corner of obb is pushed into a working copy; extendToInclude changes tmpOBB in place
      // except for a corner already inside, where it returns a separate copy that is ignored.
      final Vector3[] corners = obb.corners();
      final OrientedBoundingBox tmpOBB = duplicate();
      for (int i = 0; i < 8; i++) {
        tmpOBB.extendToInclude(corners[i]);
      }
      // This box takes the result, so in both volume cases merge modifies this box and returns it.
      newOBB = setFromOrientedBox(tmpOBB);
    } else if (obb.hasVolume()) {
      newOBB = setFromOrientedBox(obb);
    } else {
      // Neither box has volume: a new default box is returned and this box stays as it was, so
      // callers must use the return value.
      newOBB = new OrientedBoundingBox();
    }
    return newOBB;
  }

  /**
   * Moves the pivot with the full matrix (translation, rotation, scale) and sets the axes to the
   * matrix rotation of the world axes. The center is then placed at the rotated pivot offset.
   * dimensions is not scaled, and the previous orientation is replaced rather than composed.
   */
  public OrientedBoundingBox applyTransform(final Matrix4 transform) {
    // The matrix is split into translation, rotation and scale and rebuilt from them, so only
    // those three parts of the input take effect.
    final Quaternion rotation = transform.getRotation(new Quaternion());
    final Vector3 deltaPivot = centroid.cpy().sub(pivot);
    // deltaPivot = centroid - pivot, so subtracting it puts centroid exactly on the pivot; the
    // full matrix is then applied to that point.
    centroid.sub(deltaPivot);

    final Vector3 translation3 = transform.getTranslation(new Vector3());
    final Vector3 scaling = transform.getScale(new Vector3());
    // The pivot field itself is not transformed and keeps its old value for the next call.
    final Matrix4 computedTransform = new Matrix4(translation3, rotation, scaling);

    // Transform OBB center
    centroid.mul(computedTransform);

    // Transform OBB axes
    axisY.set(Vector3.Y.cpy().mul(rotation));
    axisX.set(Vector3.X.cpy().mul(rotation));
    axisZ.set(Vector3.Z.cpy().mul(rotation));

    // Transform OBB rotation matrix
    rotation3 =
        computeAxisMatrix(
            new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)),
            new ArrayList<>(Arrays.asList(axisX, axisY, axisZ)));

    // Update transformed OBB corners
    updateCorners();

    // Restore the rotated offset to the pivot
    centroid.add(deltaPivot.mul(rotation));

    // deltaPivot was rotated in place by the line above, so the corners, built around the
    // transformed pivot, move by the same rotated offset added to centroid. Example: pivot
    // (0,0,0), center (1,0,0), a 90 degree turn about Y with unit scale and no translation puts
    // the center at (0,0,-1).
    translateCorners(deltaPivot);
    return this;
  }

  public BoundingBox toBoundingBox() {
    BoundingBox AABoundingBox = new BoundingBox();
    // inf() leaves the box empty, which is what a box without volume returns.
    AABoundingBox.inf();
    if (hasVolume()) {
      // points holds the corner fields themselves, refreshed by updateCorners and moved by
      // translateCorners, so it always reflects the current corners.
      for (final Vector3 corner : points) {
        AABoundingBox.ext(corner);
      }
    }
    return AABoundingBox;
  }

  /// ////////////////////////////////////////////////////////////////////////////
  //
  // / GJK-SAT (HYBRID) ALGORITHM
  //
  /// ////////////////////////////////////////////////////////////////////////////
  public static boolean containsAny(final ArrayList<Face> faces1, final ArrayList<Face> faces2) {
    // Returns on the first face of faces2 that is also in faces1; false when either list is empty.
    for (final Face value : faces2) {
      if (faces1.contains(value)) {
        return true;
      }
    }
    return false;
  }

  public boolean intersects(final OrientedBoundingBox obb) {
    // Both maps exist because every constructor ends in setBounds; clearing them first keeps only
    // this call's results.
    axisDistances.clear();
    axisSeparated.clear();
    final float[][] R = new float[3][3];
    float[][] absR = new float[3][3];
    final Vector3[] axes1 = new Vector3[] {axisX, axisY, axisZ};
    final Vector3[] axes2 = new Vector3[] {obb.axisX, obb.axisY, obb.axisZ};
    final Vector3 halfDimensions1 = dimensions.cpy().scl(0.5f);
    final float[] dimensionsArray1 = new float[] {halfDimensions1.x, halfDimensions1.y, halfDimensions1.z};
    final Vector3 halfDimensions2 = obb.dimensions.cpy().scl(0.5f);
    final float[] dimensionsArray2 = new float[] {halfDimensions2.x, halfDimensions2.y, halfDimensions2.z};
    boolean[] axisSeparated = new boolean[15];
    // Compute cosine matrix
    int i = -1;
    while (++i < 3) {
      int j = -1;
      while (++j < 3) {
        // R[i][j] is the cosine between axis i of this box and axis j of obb; with unit axes it
        // rotates obb's frame into this box's frame.
        R[i][j] = axes1[i].dot(axes2[j]);
      }
    }
    // Compute absolute value of cosine matrix, add epsilon for stable axes
    i = -1;
    while (++i < 3) {
      int j = -1;
      while (++j < 3) {
        // The 1e-8 bias keeps the cross-axis terms from all vanishing when an edge of one box is
        // parallel to an edge of the other, where the true cross product is near zero.
        absR[i][j] = Math.abs(R[i][j]) + 1e-08f;
      }
    }
    final Vector3 distance = obb.centroid.cpy().sub(centroid);
    // Center offset expressed along this box's axes; it is the t vector that every test below
    // projects.
    distance.set(distance.dot(axisX), distance.dot(axisY), distance.dot(axisZ));
    final float[] distanceArray = new float[] {distance.x, distance.y, distance.z};

    // Test axes L = axisX, axisY, axisZ
    i = -1;
    while (++i < 3) {
      // On this box's axis i, ra is its own half extent and rb the half extent of obb projected
      // onto that axis through absR; the flag comes from GeometryUtils.isAtMostWithin(|t_i| + rb,
      // ra, 0.1).
      final float ra = dimensionsArray1[i];
      final float rb = (dimensionsArray2[0] * absR[i][0])
              + (dimensionsArray2[1] * absR[i][1])
              + (dimensionsArray2[2] * absR[i][2]);

      // The map entry is forced to false when dist falls below 0.1 and otherwise copies the flag;
      // the example with centers 3 apart gives dist = -3, so false.
      axisSeparated[i] = GeometryUtils.isAtMostWithin(Math.abs(distanceArray[i]) + rb, ra, .1f);
      float dist = -(rb + Math.abs(distanceArray[i]) - ra);
      if (dist < .1f) {
        this.axisSeparated.put(axes1[i], false);
      } else {
        this.axisSeparated.put(axes1[i], axisSeparated[i]);
      }
      this.axisDistances.put(axes1[i], dist);
    }
    // Test the axes of obb
    i = -1;
    while (++i < 3) {
      // On obb's axis i the roles swap: ra projects this box onto it, rb is obb's own half extent,
      // and d is the center offset along that axis through the columns of R. These flags go only
      // into the local array, not the maps.
      final float ra = (dimensionsArray1[0] * absR[0][i])
              + (dimensionsArray1[1] * absR[1][i])
              + (dimensionsArray1[2] * absR[2][i]);
      final float rb = dimensionsArray2[i];
      final float d = (distanceArray[0] * R[0][i]) + (distanceArray[1] * R[1][i]) + (distanceArray[2] * R[2][i]);
      axisSeparated[3 + i] = GeometryUtils.isAtMostWithin(rb + Math.abs(d), ra, .1f);
    }

    // Test axis L = axisX x obb.axisX
    float ra = (dimensionsArray1[1] * absR[2][0]) + (dimensionsArray1[2] * absR[1][0]);
    // For each cross axis Ai x Bj, ra and rb combine the half extents of the two axes not in the
    // product with entries of absR, and d is the offset projected on the cross axis, written
    // through R so no cross product is formed.
    float rb = (dimensionsArray2[1] * absR[0][2]) + (dimensionsArray2[2] * absR[0][1]);
    float d = (distanceArray[2] * R[1][0]) - (distanceArray[1] * R[2][0]);
    axisSeparated[6] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisX x obb.axisY
    ra = (dimensionsArray1[1] * absR[2][1]) + (dimensionsArray1[2] * absR[1][1]);
    rb = (dimensionsArray2[0] * absR[0][2]) + (dimensionsArray2[2] * absR[0][0]);
    d = (distanceArray[2] * R[1][1]) - (distanceArray[1] * R[2][1]);
    axisSeparated[7] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisX x obb.axisZ
    ra = (dimensionsArray1[1] * absR[2][2]) + (dimensionsArray1[2] * absR[1][2]);
    rb = (dimensionsArray2[0] * absR[0][1]) + (dimensionsArray2[1] * absR[0][0]);
    d = (distanceArray[2] * R[1][2]) - (distanceArray[1] * R[2][2]);
    axisSeparated[8] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisY x obb.axisX
    ra = (dimensionsArray1[0] * absR[2][0]) + (dimensionsArray1[2] * absR[0][0]);
    rb = (dimensionsArray2[1] * absR[1][2]) + (dimensionsArray2[2] * absR[1][1]);
    d = (distanceArray[0] * R[2][0]) - (distanceArray[2] * R[0][0]);
    axisSeparated[9] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisY x obb.axisY
    ra = (dimensionsArray1[0] * absR[2][1]) + (dimensionsArray1[2] * absR[0][1]);
    rb = (dimensionsArray2[0] * absR[1][2]) + (dimensionsArray2[2] * absR[1][0]);
    d = (distanceArray[0] * R[2][1]) - (distanceArray[2] * R[0][1]);
    axisSeparated[10] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisY x obb.axisZ
    ra = (dimensionsArray1[0] * absR[2][2]) + (dimensionsArray1[2] * absR[0][2]);
    rb = (dimensionsArray2[0] * absR[1][1]) + (dimensionsArray2[1] * absR[1][0]);
    d = (distanceArray[0] * R[2][2]) - (distanceArray[2] * R[0][2]);
    axisSeparated[11] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisZ x obb.axisX
    ra = (dimensionsArray1[0] * absR[1][0]) + (dimensionsArray1[1] * absR[0][0]);
    rb = (dimensionsArray2[1] * absR[2][2]) + (dimensionsArray2[2] * absR[2][1]);
    d = (distanceArray[1] * R[0][0]) - (distanceArray[0] * R[1][0]);
    axisSeparated[12] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisZ x obb.axisY
    ra = (dimensionsArray1[0] * absR[1][1]) + (dimensionsArray1[1] * absR[0][1]);
    rb = (dimensionsArray2[0] * absR[2][2]) + (dimensionsArray2[2] * absR[2][0]);
    d = (distanceArray[1] * R[0][1]) - (distanceArray[0] * R[1][1]);
    axisSeparated[13] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);

    // Test axis L = axisZ x obb.axisZ
    ra = (dimensionsArray1[0] * absR[1][2]) + (dimensionsArray1[1] * absR[0][2]);
    rb = (dimensionsArray2[0] * absR[2][1]) + (dimensionsArray2[1] * absR[2][0]);
    d = (distanceArray[1] * R[0][2]) - (distanceArray[0] * R[1][2]);
    axisSeparated[14] = GeometryUtils.isAtMostWithin(Math.abs(d) + rb, ra, .1f);
    boolean nonRedundantSeparation = true;
    // The result is true only when all 15 flags are true; the first false flag ends the scan, and
    // the maps play no part in it.
    for (boolean value : axisSeparated) {
      if (!value) {
        nonRedundantSeparation = false;
        break;
      }
    }

    return nonRedundantSeparation;
  }

  /**
   * Multiplies the full dimensions about the center; dimensions is scaled in place, then copied
   * by setBounds.
   */
  public OrientedBoundingBox scale(float scaleX, float scaleY, float scaleZ) {
    // Goes through setBounds, so the corners are rebuilt and the per-axis maps from intersects are
    // dropped.
    return setBounds(centroid, axisX, axisY, axisZ, dimensions.scl(scaleX, scaleY, scaleZ), pivot);
  }

  public boolean overlapsConvex(final OrientedBoundingBox boundingBox, boolean touching) {
    // GJK iterates over the Minkowski difference of both boxes
    supportPoints.clear();
    // The search starts along +x; getExtremePoints returns every corner tied for the largest dot
    // product, and the ties are used by the retry loop below.
    final Vector3 direction = new Vector3(1, 0, 0);
    boolean dimension2D = false;

    // Find the extreme vertices of both boxes along the search direction
    ArrayList<Vector3> cornerA = getExtremePoints(direction);
    // direction.scl(-1) flips direction itself, but direction is overwritten from P just below, so
    // only this support point depends on it.
    ArrayList<Vector3> cornerB = boundingBox.getExtremePoints(direction.scl(-1));

    // Find initial support vertex
    if (cornerA.isEmpty() || cornerB.isEmpty()) return false;
    // A corner of this box minus a corner of obb is a vertex of their Minkowski difference; the
    // boxes overlap when that difference contains the origin.
    Vector3 P = cornerA.get(0).cpy().sub(cornerB.get(0));
    supportPoints.add(P);

    // Search direction is towards origin
    direction.set(P.cpy().scl(-1));

    // P at the origin means a corner of each box coincides; the result is then true when touching
    // is false and false when it is true.
    if (direction.isZero()) return !touching;

    final ArrayList<Vector3> previousSupportPoints = new ArrayList<>();

    // Main expanding loop of GJK
    final int maxIterations = 100;
    // At most 100 rounds; if none decides, the center-distance test at the end gives the answer.
    for (int iteration = 0; iteration < maxIterations; iteration++) {

      // Update list of points stored in simplex
      previousSupportPoints.add(P);

      // Find next support vertex along the search direction
      cornerA = getExtremePoints(direction);
      cornerB = boundingBox.getExtremePoints(direction.cpy().scl(-1));
      P = cornerA.get(0).cpy().sub(cornerB.get(0));

      // The support vertex does not pass the origin: no overlap
      if (P.dot(direction) <= 0) return false;

      // Look for a support vertex not yet used
      int indexA = 0;
      int indexB = 0;
      // When P repeats an earlier support point, other pairs of tied extreme corners are tried in
      // turn, the index into cornerA varying fastest, until an unused difference turns up or
      // cornerB's list runs out.
      while (previousSupportPoints.contains(P) && indexA < cornerA.size() && indexB < cornerB.size()) {
        P = cornerA.get(indexA).cpy().sub(cornerB.get(indexB));
        indexA++;
        if (indexA == cornerA.size()) {
          indexA = 0;
          indexB++;
        }
      }

      // Still a repeat, or every pair tried: the search cannot progress and falls back on
      // comparing center distance with this box's largest full dimension, e.g. centers 1.5 apart
      // with dimensions (2,1,1) count as overlapping.
      if (previousSupportPoints.contains(P)
          || (indexA == cornerA.size() && indexB == cornerB.size())) {
        // No new support vertex: fall back on the distance between the centers
        if (supportPoints.size() == 3) supportPoints.add(P);
        return centroid.dst(boundingBox.centroid)
            < Math.max(dimensions.x, Math.max(dimensions.y, dimensions.z));
      }

      // Add corner to vertex list
      supportPoints.add(P);

      // Once a flat case has been found in an earlier round, reaching four points is taken as
      // overlap.
      if (dimension2D && (supportPoints.size() == 4)) return true;

      // Reduce the simplex to its feature nearest to the origin and update the direction
      boolean okSimplex = false;
      // Line case: supportPoints[1] is the newest point B and supportPoints[0] the older point A.
      if (supportPoints.size() == 2) {
        final Vector3 tmpLineB = supportPoints.get(1).cpy();
        final Vector3 tmpLineA = supportPoints.get(0).cpy();
        // Compute segment
        final Vector3 segment = tmpLineA.cpy().sub(tmpLineB);
        // Compute origin direction
        final Vector3 originLineB = tmpLineB.cpy().scl(-1);
        // If the origin lies beyond B towards A, the search turns perpendicular to the segment
        // towards the origin via (AB x BO) x AB; otherwise A is dropped and the search heads
        // straight from B to the origin.
        if (segment.dot(originLineB) > 0)
          // Perpendicular to the segment, towards the origin
          direction.set(segment.cpy().crs(originLineB).crs(segment));
        else {
          // Get rid of farthest point in simplex
          supportPoints.remove(tmpLineA);
          // Origin direction
          direction.set(originLineB);
        }
        // A zero direction means the origin lies on the line through A and B: with touching the
        // search goes on along z, without it okSimplex is set and handled below.
        if (touching) {
          if (direction.isZero()) // Points are collinear with the origin
            direction.set(0, 0, 1);
        } else okSimplex = direction.isZero();

      } else if (supportPoints.size() == 3) {
        final Vector3 tmpTriangleC = supportPoints.get(2).cpy();
        // The triangle is passed newest point first; reduceSimplex removes vertices from
        // supportPoints and sets direction, and returns a normal only when the origin projects
        // inside the triangle.
        final Vector3 triangleNormal =
            reduceSimplex(
                tmpTriangleC,
                supportPoints.get(1).cpy(),
                supportPoints.get(0).cpy(),
                direction);
        // With touching false, a triangle whose plane holds the origin exactly (Plane.testPoint
        // gives OnPlane) sets okSimplex.
        if (triangleNormal != null && !(touching)) {
          final Plane plane = new Plane(triangleNormal, tmpTriangleC);
          okSimplex = (plane.testPoint(Vector3.Zero) == Plane.PlaneSide.OnPlane);
        }

      } else if (supportPoints.size() == 4) {
        final Vector3 tmpTetrahedronD = supportPoints.get(3).cpy();
        final Vector3 tmpTetrahedronC = supportPoints.get(2).cpy();
        final Vector3 tmpTetrahedronB = supportPoints.get(1).cpy();
        final Vector3 tmpTetrahedronA = supportPoints.get(0).cpy();
        // s4 is the sign of the whole tetrahedron's volume. Each face is tested by putting the
        // origin in place of the opposite vertex: a non-zero sign differing from s4 puts the
        // origin outside that face, so the simplex shrinks to that face and the opposite vertex is
        // removed.
        float vol4 = signedVolume(tmpTetrahedronD, tmpTetrahedronC, tmpTetrahedronB, tmpTetrahedronA);
        int s4 = (int) Math.signum(vol4);

        // test against plane DCB
        float vole = signedVolume(tmpTetrahedronD, tmpTetrahedronC, tmpTetrahedronB, Vector3.Zero);
        int se = (int) Math.signum(vole);
        // A zero sign means the origin lies in the face's plane: with touching the face is kept
        // and the opposite vertex removed, without it the next face is tested.
        if ((se != s4) && (se != 0)) {
          reduceSimplex(tmpTetrahedronD, tmpTetrahedronC, tmpTetrahedronB, direction);
          supportPoints.remove(tmpTetrahedronA);
        } else if (se == 0 && touching) // O is in plane DCB
        supportPoints.remove(tmpTetrahedronA);
        else {
          // test against plane DCA
          float vol3 = signedVolume(tmpTetrahedronD, tmpTetrahedronC, Vector3.Zero, tmpTetrahedronA);
          int s3 = (int) Math.signum(vol3);
          if ((s3 != s4) && (s3 != 0)) {
            reduceSimplex(tmpTetrahedronD, tmpTetrahedronC, tmpTetrahedronA, direction);
            supportPoints.remove(tmpTetrahedronB);
          } else if (s3 == 0 && touching) supportPoints.remove(tmpTetrahedronB);
          else {
            // test against plane DBA
            float vol2 = signedVolume(tmpTetrahedronD, Vector3.Zero, tmpTetrahedronB, tmpTetrahedronA);
            int s2 = (int) Math.signum(vol2);
            if ((s2 != s4) && (s2 != 0)) {
              reduceSimplex(tmpTetrahedronD, tmpTetrahedronB, tmpTetrahedronA, direction);
              supportPoints.remove(tmpTetrahedronC);
            } else if (s2 == 0 && touching) supportPoints.remove(tmpTetrahedronC);
            else {
              // test against plane CBA
              float vol1 = signedVolume(Vector3.Zero, tmpTetrahedronC, tmpTetrahedronB, tmpTetrahedronA);
              int s1 = (int) Math.signum(vol1);
              // After the last face: the origin on the inner side of all four faces, or in the CBA
              // plane without touching, sets okSimplex; in the CBA plane with touching, D is
              // dropped instead.
              if ((s1 != s4) && (s1 != 0)) {
                reduceSimplex(tmpTetrahedronC, tmpTetrahedronB, tmpTetrahedronA, direction);
                supportPoints.remove(tmpTetrahedronD);
              } else if (s1 != 0 || !touching) okSimplex = true;
              else supportPoints.remove(tmpTetrahedronD);
            }
          }
        }
      }

      if (okSimplex) {
        if (supportPoints.size() == 4) {
          return true;
        } else if (supportPoints.size() == 2) {
          final Vector3 segmentAo = supportPoints.get(0).cpy().sub(supportPoints.get(1));
          // Picks a new direction from the segment: a world axis when the segment has a zero
          // component on it, otherwise the segment with z negated; dimension2D then makes the next
          // four-point simplex count as overlap.
          if (segmentAo.x == 0) {
            direction.set(1, 0, 0);
          } else if (segmentAo.y == 0) {
            direction.set(0, 1, 0);
          } else if (segmentAo.z == 0) {
            direction.set(0, 0, 1);
          } else {
            direction.set(segmentAo.x, segmentAo.y, -segmentAo.z);
          }
          dimension2D = true;
        } else if (supportPoints.size() == 3) {
          // The origin lies in the plane of the triangle: search along its normal
          final Vector3 sphereSimplexDirection =
              supportPoints
                  .get(0)
                  .cpy()
                  .sub(supportPoints.get(2))
                  .crs(supportPoints.get(1).cpy().sub(supportPoints.get(2)));
          // (A - C) x (B - C) is the triangle normal; its sign follows the vertex order, not the
          // side the origin is on.
          direction.set(sphereSimplexDirection);
          dimension2D = true;
        } else return true;
      }
    }
    // Reached after 100 rounds without a decision: the same center-distance fallback as above.
    return centroid.dst(boundingBox.centroid)
        < Math.max(dimensions.x, Math.max(dimensions.y, dimensions.z));
  }

  public boolean intersectRay(final Ray ray, final Vector3 intersection) {
    final boolean intersects;
    // A box without volume never reports a hit and leaves intersection as it was.
    if (!hasVolume()) intersects = false;
    else {
      final Matrix3 inverseR3 = new Matrix3(rotation3).transpose();
      // Origin and direction go into box-local coordinates; the direction is only rotated, not
      // shifted by the center.
      final Vector3 newRayOrigin = ray.origin.cpy().sub(centroid).mul(rotation3);
      final Vector3 newRayEnd = ray.direction.cpy().mul(rotation3);
      // From inside, the face planes are tried in Face order, FACE_ERROR's default plane included,
      // and the first hit lying in the box wins; planes that meet the ray but miss the box may
      // still have written into intersection.
      if (contains(ray.origin)) {
        boolean found = false;
        for (final Face face : Face.values()) {
          if (Intersector.intersectRayPlane(ray, getFacePlane(face), intersection) && contains(intersection)) {
            found = true;
          } else {
            found = false;
          }
          if (found) {
            break;
          }
        }
        intersects = found;
      } else {
        // From outside, all eight corners in local coordinates give the bounds handed to
        // GeometryUtils.rayBoxIntersection together with the local ray.
        final Vector3 newMin = cornerNNN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCornerNNP = cornerNNP.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCornerNPP = cornerNPP.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCornerNPN = cornerNPN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCornerPNN = cornerPNN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCornerPNP = cornerPNP.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMax = cornerPPP.cpy().sub(centroid).mul(rotation3);
        final Vector3 newCornerPPN = cornerPPN.cpy().sub(centroid).mul(rotation3);
        newMin.set(
            GeometryUtils.minOfCorners(
                newMin,
                newCornerNNP,
                newCornerNPP,
                newCornerNPN,
                newCornerPNN,
                newCornerPNP,
                newMax,
                newCornerPPN));
        newMax.set(
            GeometryUtils.maxOfCorners(
                newMin,
                newCornerNNP,
                newCornerNPP,
                newCornerNPN,
                newCornerPNN,
                newCornerPNP,
                newMax,
                newCornerPPN));
        intersects = GeometryUtils.rayBoxIntersection(newRayOrigin, newRayEnd, newMin, newMax, intersection);
        if (intersects) {
          // Local hit point back to world: rotate with the transpose, then add the center.
          intersection.mul(inverseR3).add(centroid);
        }
      }
    }
    return intersects;
  }

  public ArrayList<Vector3> getContactAxes() {
    final ArrayList<Vector3> contactingAxes = new ArrayList<>();
    final Vector3 tmpAxis = new Vector3();
    // Keys are this box's axes as recorded by the last intersects call; with no call since
    // setBounds the map is empty and so is the result.
    for (final Vector3 axis : axisSeparated.keySet()) {
      // tmpAxis is the negated axis, with zero components left as they are so no -0 appears.
      tmpAxis.set(
          axis.x == 0 ? axis.x : axis.x == 0 ? 0 : -axis.x,
          axis.y == 0 ? axis.y : axis.y == 0 ? 0 : -axis.y,
          axis.z == 0 ? axis.z : axis.z == 0 ? 0 : -axis.z
      );
      // An axis is kept when its entry is false, it is non-zero, and neither it nor its negation
      // is already listed within 0.1 per component.
      if (!axisSeparated.get(axis)
          && !axis.isZero()
          && !contains(contactingAxes, axis)
          && !contains(contactingAxes, tmpAxis)) {
        contactingAxes.add(axis);
      }
    }
    return contactingAxes;
  }

  /// ////////////////////////////////////////////////////////////////////////////
  //
  // / PRIVATE TOOLS
  //
  /// ////////////////////////////////////////////////////////////////////////////
  private boolean contains(final Vector3 point) {
    // In local coordinates NNN and PPP are -dimensions/2 and +dimensions/2, so the test becomes
    // axis-aligned; all three vectors pass through GeometryUtils.roundToGrid with 10, BoundingBox
    // orders the two corners per component, and its contains counts the boundary as inside.
    final Vector3 boxMin = cornerNNN.cpy().sub(centroid).mul(rotation3);
    final Vector3 boxMax = cornerPPP.cpy().sub(centroid).mul(rotation3);
    final Vector3 newPoint = point.cpy().sub(centroid).mul(rotation3);
    return new BoundingBox(GeometryUtils.roundToGrid(boxMin, 10), GeometryUtils.roundToGrid(boxMax, 10))
        .contains(GeometryUtils.roundToGrid(newPoint, 10));
  }

  /**
   * Turns about pivot, not the center, and composes rotation with the current orientation.
   */
  public OrientedBoundingBox rotateAroundCenter(final Quaternion rotation) {
    final Vector3 deltaPivot = centroid.cpy().sub(pivot);
    centroid.sub(deltaPivot);
    // Rotate obb axes
    axisX.mul(rotation);
    axisY.mul(rotation);
    axisZ.mul(rotation);
    // Update rotation matrix
    rotation3 =
        computeAxisMatrix(
            new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)),
            new ArrayList<>(Arrays.asList(axisX, axisY, axisZ)));
    updateCorners();
    // deltaPivot is rotated in place and then added to both centroid and corners, since
    // updateCorners built the corners around the pivot. Example: pivot at the origin, center
    // (1,0,0), 90 degrees about Y: the center ends at (0,0,-1).
    centroid.add(deltaPivot.mul(rotation));
    translateCorners(deltaPivot);
    return this;
  }

  /**
   * Same as rotateAroundCenter but about the given point; pivot is not changed.
   */
  public OrientedBoundingBox rotateAroundPoint(Vector3 pivot, final Quaternion rotation) {
    final Vector3 deltaPivot = centroid.cpy().sub(pivot);
    // centroid is put on the given point so updateCorners builds the corners there; the rotated
    // offset is added back to both afterwards.
    centroid.sub(deltaPivot);
    // Rotate obb axes
    axisX.mul(rotation);
    axisY.mul(rotation);
    axisZ.mul(rotation);
    // Update rotation matrix
    rotation3 =
        computeAxisMatrix(
            new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)),
            new ArrayList<>(Arrays.asList(axisX, axisY, axisZ)));
    updateCorners();
    centroid.add(deltaPivot.mul(rotation));
    translateCorners(deltaPivot);
    return this;
  }

  public OrientedBoundingBox moveBy(final Vector3 delta) {
    centroid.add(delta);
    // updateCorners rebuilds corners, edges and points from the new center; rotation3 stays valid
    // because the axes did not change.
    updateCorners();
    return this;
  }

  public OrientedBoundingBox moveUp(final float yDelta) {
    // Shifts along world Y, not along axisY.
    centroid.add(0, yDelta, 0);
    updateCorners();
    return this;
  }

  @Override
  public String toString() {
    return "OBB : "
        + "center : "
        + centroid.toString()
        + ", dimension : "
        + dimensions.toString()
        + ", orientation (x,y,z) : {"
        + axisX.toString()
        + ", "
        + axisY.toString()
        + ", "
        + axisZ.toString()
        + "}";
  }

  /// ////////////////////////////////////////////////////////////////////////////
  // / FACES
  /// ////////////////////////////////////////////////////////////////////////////

  public Plane getFacePlane(final Face face) {
    Plane plane;
    // Negative faces pass through cornerNNN and positive ones through cornerPPP, each with its
    // outward axis as normal; Plane(normal, point) stores d = -normal . point.
    switch (face) {
      case FACE_X_NEG:
        final Vector3 normalX = axisX.cpy().scl(-1);
        plane = new Plane(normalX, cornerNNN);
        break;
      case FACE_X_POS:
        final Vector3 normalMX = axisX.cpy();
        plane = new Plane(normalMX, cornerPPP);
        break;
      case FACE_Y_NEG:
        final Vector3 normalY = axisY.cpy().scl(-1);
        plane = new Plane(normalY, cornerNNN);
        break;
      case FACE_Y_POS:
        final Vector3 normalMY = axisY.cpy();
        plane = new Plane(normalMY, cornerPPP);
        break;
      case FACE_Z_NEG:
        final Vector3 normalZ = axisZ.cpy().scl(-1);
        plane = new Plane(normalZ, cornerNNN);
        break;
      case FACE_Z_POS:
        final Vector3 normalMZ = axisZ.cpy();
        plane = new Plane(normalMZ, cornerPPP);
        break;
      default:
        // FACE_ERROR gets a default Plane, whose normal is zero.
        plane = new Plane();
        break;
    }
    return plane;
  }

  public Face findFace(final Vector3 point) {
    final Face[] faces = new Face[] {
            Face.FACE_X_POS,
            Face.FACE_X_NEG,
            Face.FACE_Y_POS,
            Face.FACE_Y_NEG,
            Face.FACE_Z_POS,
            Face.FACE_Z_NEG
    };
    int i = -1;
    while (++i < 6) {
      // Faces are checked in the array order, so a point on an edge or corner reports the first
      // matching face, e.g. X+ before Y+.
      if (isOnFace(faces[i], point)) return faces[i];
    }
    return Face.FACE_ERROR;
  }

  public ArrayList<Face> findAllFaces(Vector3 point) {
    final ArrayList<Face> faces = new ArrayList<>();
    for (Face face : Face.values()) {
      // Face.values() includes FACE_ERROR, which isOnFace never matches; an empty list means the
      // point is on no face.
      if (isOnFace(face, point)) faces.add(face);
    }
    return faces;
  }

  public Face findFaceAmong(final Vector3 point, final Face[] faces) {
    int i = -1;
    // Only faces[0] and faces[1] are checked, so the array needs at least two entries and later
    // entries are ignored.
    while (++i < 2) {
      final Face face = faces[i];
      if (isOnFace(face, point)) return face;
    }
    return Face.FACE_ERROR;
  }

  private boolean isOnFace(final Face face, final Vector3 point) {
    final Matrix3 inverseR3 = new Matrix3(rotation3).transpose();
    // The point and the two corners bounding the face go into local coordinates, where a face is a
    // rectangle: the two in-plane components must lie within the corners' range, and the normal
    // component within 0.01 of the face by GeometryUtils.isWithin.
    final Vector3 newPoint = point.cpy().sub(centroid).mul(rotation3);
    switch (face) {
      case FACE_X_NEG:
        final Vector3 newMinX = cornerNNN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMaxX = cornerNPP.cpy().sub(centroid).mul(rotation3);
        if (newPoint.z >= newMinX.z
            && newPoint.z <= newMaxX.z
            && newPoint.y >= newMinX.y
            && newPoint.y <= newMaxX.y
            && GeometryUtils.isWithin(newPoint.x, newMinX.x, 0.01f)) return true;
        break;
      case FACE_X_POS:
        final Vector3 newMinMX = cornerPNN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMaxMX = cornerPPP.cpy().sub(centroid).mul(rotation3);
        if (newPoint.z >= newMinMX.z
            && newPoint.z <= newMaxMX.z
            && newPoint.y >= newMinMX.y
            && newPoint.y <= newMaxMX.y
            && GeometryUtils.isWithin(newPoint.x, newMinMX.x, 0.01f)) return true;
        break;
      case FACE_Y_NEG:
        final Vector3 newMinY = cornerNNN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMaxY = cornerPNP.cpy().sub(centroid).mul(rotation3);
        if (newPoint.z >= newMinY.z
            && newPoint.z <= newMaxY.z
            && newPoint.x >= newMinY.x
            && newPoint.x <= newMaxY.x
            && GeometryUtils.isWithin(newPoint.y, newMinY.y, 0.01f)) return true;
        break;
      case FACE_Y_POS:
        final Vector3 newMinMY = cornerNPN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMaxMY = cornerPPP.cpy().sub(centroid).mul(rotation3);
        if (newPoint.z >= newMinMY.z
            && newPoint.z <= newMaxMY.z
            && newPoint.x >= newMinMY.x
            && newPoint.x <= newMaxMY.x
            && GeometryUtils.isWithin(newPoint.y, newMinMY.y, 0.01f)) return true;
        break;
      case FACE_Z_NEG:
        final Vector3 newMinZ = cornerNNN.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMaxZ = cornerPPN.cpy().sub(centroid).mul(rotation3);
        if (newPoint.x >= newMinZ.x
            && newPoint.x <= newMaxZ.x
            && newPoint.y >= newMinZ.y
            && newPoint.y <= newMaxZ.y
            && GeometryUtils.isWithin(newPoint.z, newMinZ.z, 0.01f)) return true;
        break;
      case FACE_Z_POS:
        final Vector3 newMinMZ = cornerNNP.cpy().sub(centroid).mul(rotation3);
        final Vector3 newMaxMZ = cornerPPP.cpy().sub(centroid).mul(rotation3);
        if (newPoint.x >= newMinMZ.x
            && newPoint.x <= newMaxMZ.x
            && newPoint.y >= newMinMZ.y
            && newPoint.y <= newMaxMZ.y
            && GeometryUtils.isWithin(newPoint.z, newMinMZ.z, 0.01f))
          return true;
        break;
      default:
        break;
    }
    return false;
  }

  public Vector3 computePenetration(final Vector3 direction, final OrientedBoundingBox obb) {
    final ArrayList<Triangle> triangles = new ArrayList<>();
    final ArrayList<Triangle> trianglesExtruded = new ArrayList<>();
    Vector3 tmpCornerA;
    Vector3 tmpCornerB;
    // Starts from the simplex overlapsConvex left in supportPoints, so that call must come first
    // on the same pair; points already tried are remembered here across rounds.
    final ArrayList<Vector3> previousSupportPoints = new ArrayList<>(this.supportPoints);
    final int maxIterations = 100;
    for (int i = 0; i < maxIterations; i++) {

      // Candidates go into trianglesExtruded and faces already used into triangles, since
      // buildHull takes (candidates, processed).
      this.buildHull(trianglesExtruded, triangles);

      // findClosestFace takes processed then candidates, picks the unused candidate whose plane
      // the ray from the origin along direction meets first, and replaces supportPoints with that
      // triangle's three vertices.
      final Plane face = findClosestFace(direction, triangles, trianglesExtruded);

      // Support point along the face normal, retrying other tied corner pairs while it is already
      // known.
      final ArrayList<Vector3> cornerAList = this.getExtremePoints(face.normal);
      final ArrayList<Vector3> cornerBList;
      cornerBList = obb.getExtremePoints(face.normal.cpy().scl(-1));
      int indexA = 0;
      int indexB = 0;
      tmpCornerA = cornerAList.get(0).cpy();
      tmpCornerB = cornerBList.get(0).cpy();
      Vector3 P = tmpCornerA.sub(tmpCornerB);
      while (previousSupportPoints.contains(P)
          && this.supportPoints.contains(P)
          && indexA < cornerAList.size()
          && indexB < cornerBList.size()) {
        P = cornerAList.get(indexA).cpy().sub(cornerBList.get(indexB));
        indexA++;
        if (indexA == cornerAList.size()) {
          indexB++;
          indexA = 0;
        }
      }
      // When the support point projects onto the face's plane within 0.01, that face is taken as
      // the boundary and the result is its normal with length |d| + 0.5; d = -2 gives length 2.5.
      if ((Math.abs(P.dot(face.normal) - Math.abs(face.d)) < 0.01f)) {
        return new Vector3(face.normal).setLength(Math.abs(face.d) + 0.5f);
      }
      // Otherwise the new point is added, so the next buildHull forms triangles with it.
      if (!this.supportPoints.contains(P) && !previousSupportPoints.contains(P)) {
        this.supportPoints.add(P);
        previousSupportPoints.add(P);
      }
    }
    // No face settled within 100 rounds: null, which callers must check.
    return null;
  }

  private ArrayList<Vector3> getExtremePoints(final Vector3 direction) {
    // Collects every corner tied for the largest dot product with direction, ties decided by exact
    // float equality; a zero direction ties all eight corners.
    float max = Float.NEGATIVE_INFINITY;
    final ArrayList<Vector3> extremePoints = new ArrayList<>();
    final Vector3[] allCorners = corners();
    for (final Vector3 corner : allCorners) {
      final float tmp = corner.dot(direction);
      if (tmp > max) {
        extremePoints.clear();
        extremePoints.add(corner);
        max = tmp;
      } else if (tmp == max) {
        extremePoints.add(corner);
      }
    }
    return extremePoints;
  }

  public Vector3 getFacePoint(final Vector3 corner, final Face face, final Vector3 point) {
    // For a face and one of its four corners, the corner's two neighbours on that face go to
    // midpointOrNull with point as the direction; a corner not on the face, or FACE_ERROR, gives
    // null.
    Vector3 resultPoint = null;
    switch (face) {
      case FACE_X_NEG:
        {
          if (corner.equals(cornerNNN)) {
            resultPoint = midpointOrNull(cornerNNN, cornerNNP, cornerNPN, point);
          } else if (corner.equals(cornerNNP)) {
            resultPoint = midpointOrNull(cornerNNP, cornerNPP, cornerNNN, point);
          } else if (corner.equals(cornerNPP)) {
            resultPoint = midpointOrNull(cornerNPP, cornerNNP, cornerNPN, point);
          } else if (corner.equals(cornerNPN)) {
            resultPoint = midpointOrNull(cornerNPN, cornerNNN, cornerNPP, point);
          }
        }
        break;
      case FACE_X_POS:
        {
          if (corner.equals(cornerPNN)) {
            resultPoint = midpointOrNull(cornerPNN, cornerPPN, cornerPNP, point);
          } else if (corner.equals(cornerPNP)) {
            resultPoint = midpointOrNull(cornerPNP, cornerPPP, cornerPNN, point);
          } else if (corner.equals(cornerPPP)) {
            resultPoint = midpointOrNull(cornerPPP, cornerPPN, cornerPNP, point);
          } else if (corner.equals(cornerPPN)) {
            resultPoint = midpointOrNull(cornerPPN, cornerPPP, cornerPNN, point);
          }
        }
        break;
      case FACE_Y_NEG:
        {
          if (corner.equals(cornerNNN)) {
            resultPoint = midpointOrNull(cornerNNN, cornerNNP, cornerPNN, point);
          } else if (corner.equals(cornerNNP)) {
            resultPoint = midpointOrNull(cornerNNP, cornerPNP, cornerNNN, point);
          } else if (corner.equals(cornerPNP)) {
            resultPoint = midpointOrNull(cornerPNP, cornerNNP, cornerPNN, point);
          } else if (corner.equals(cornerPNN)) {
            resultPoint = midpointOrNull(cornerPNN, cornerNNN, cornerPNP, point);
          }
        }
        break;
      case FACE_Y_POS:
        {
          if (corner.equals(cornerNPN)) {
            resultPoint = midpointOrNull(cornerNPN, cornerNPP, cornerPPN, point);
          } else if (corner.equals(cornerNPP)) {
            resultPoint = midpointOrNull(cornerNPP, cornerNPN, cornerPPP, point);
          } else if (corner.equals(cornerPPP)) {
            resultPoint = midpointOrNull(cornerPPP, cornerNPP, cornerPPN, point);
          } else if (corner.equals(cornerPPN)) {
            resultPoint = midpointOrNull(cornerPPN, cornerNPN, cornerPPP, point);
          }
        }
        break;
      case FACE_Z_NEG:
        {
          if (corner.equals(cornerNNN)) {
            resultPoint = midpointOrNull(cornerNNN, cornerPNN, cornerNPN, point);
          } else if (corner.equals(cornerPNN)) {
            resultPoint = midpointOrNull(cornerPNN, cornerPPN, cornerNNN, point);
          } else if (corner.equals(cornerPPN)) {
            resultPoint = midpointOrNull(cornerPPN, cornerPNN, cornerNPN, point);
          } else if (corner.equals(cornerNPN)) {
            resultPoint = midpointOrNull(cornerNPN, cornerNNN, cornerPPN, point);
          }
        }
        break;
      case FACE_Z_POS:
        {
          if (corner.equals(cornerNNP)) {
            resultPoint = midpointOrNull(cornerNNP, cornerNPP, cornerPNP, point);
          } else if (corner.equals(cornerPNP)) {
            resultPoint = midpointOrNull(cornerPNP, cornerNNP, cornerPPP, point);
          } else if (corner.equals(cornerPPP)) {
            resultPoint = midpointOrNull(cornerPPP, cornerPNP, cornerNPP, point);
          } else if (corner.equals(cornerNPP)) {
            resultPoint = midpointOrNull(cornerNPP, cornerNNP, cornerPPP, point);
          }
        }
        break;
      default:
        break;
    }
    return resultPoint;
  }

  public static LineSegment selectEdge(
      final LineSegment lineA,
      final LineSegment lineB,
      final LineSegment lineC,
      final Vector3 point,
      final ArrayList<LineSegment> selectedLines) {
    // Starts from lineA; the branches below compare start and end y of the selected lines, one
    // line counting as lower than another only when both its ends are.
    LineSegment edge = lineA;
    // All three selected: lineA if it is lower than lineB, lineB if lineB is lower than lineA, the
    // farthest of the three from point when their ends are level, else null.
    if (selectedLines.contains(lineC) && selectedLines.contains(lineA) && selectedLines.contains(lineB)) {
      if (!(lineA.start.y < lineB.start.y) || !(lineA.end.y < lineB.end.y)) {
        if (lineB.start.y < lineA.start.y && lineB.end.y < lineA.end.y) {
          edge = lineB;
        } else if (lineA.start.y == lineB.start.y && lineA.end.y == lineB.end.y) {
          edge = selectFarthestEdge(lineA, lineB, lineC, point);
        } else {
          edge = null;
        }
      }
    } else if (!selectedLines.contains(lineC) && selectedLines.contains(lineA) && selectedLines.contains(lineB)) {
      if (!(lineA.start.y < lineB.start.y) || !(lineA.end.y < lineB.end.y)) {
        if (lineB.start.y < lineA.start.y && lineB.end.y < lineA.end.y) {
          edge = lineB;
        } else if (lineA.start.y == lineB.start.y && lineA.end.y == lineB.end.y) {
          edge = selectFarthestEdge(lineA, lineB, null, point);
        } else {
          edge = null;
        }
      }
    } else if (selectedLines.contains(lineC) && !selectedLines.contains(lineA) && selectedLines.contains(lineB)) {
      if (lineB.start.y < lineC.start.y && lineB.end.y < lineC.end.y) {
        edge = lineB;
      } else {
        edge = lineC;
      }
    } else if (selectedLines.contains(lineC) && selectedLines.contains(lineA) && !selectedLines.contains(lineB)) {
      if (!(lineA.start.y < lineC.start.y) || !(lineA.end.y < lineC.end.y)) {
        edge = lineC;
      }
    } else if (selectedLines.contains(lineC) && !selectedLines.contains(lineA) && !selectedLines.contains(lineB)) {
      edge = lineC;
    } else if (selectedLines.contains(lineC) || !selectedLines.contains(lineA) || selectedLines.contains(lineB)) {
      if (!selectedLines.contains(lineC) && !selectedLines.contains(lineA) && selectedLines.contains(lineB)) {
        edge = lineB;
      } else {
        edge = null;
      }
    }
    return edge;
  }

  // Picks the edge with the greatest distance to the point; fallback may be null
  private static LineSegment selectFarthestEdge(
      final LineSegment first,
      final LineSegment second,
      LineSegment fallback,
      final Vector3 point) {
    // Of first and second the farther wins, ties going to first; fallback is kept only when
    // strictly farther than that winner. Distances 3, 2 and fallback 4 keep the fallback; 3, 2 and
    // 3 pick first.
    final float firstDistance = first.distanceTo(point);
    final float secondDistance = second.distanceTo(point);
    if (firstDistance >= secondDistance) {
      if (fallback == null || fallback.distanceTo(point) <= firstDistance) {
        fallback = first;
      }
    } else if (fallback == null || fallback.distanceTo(point) <= secondDistance) {
      fallback = second;
    }
    return fallback;
  }

  // Returns the neighbour corner that is not level with the corner along the direction
  private static Vector3 midpointOrNull(
      final Vector3 corner,
      final Vector3 neighbourA,
      final Vector3 neighbourB,
      final Vector3 direction) {
    final float dot = corner.dot(direction);
    final float dotA = neighbourA.dot(direction);
    final float dotB = neighbourB.dot(direction);
    // Returns neighbourB when neighbourA's dot product with direction differs from the corner's by
    // more than the 0.01 tolerance of GeometryUtils.isWithin, neighbourA when only neighbourB
    // differs, and null when both are level.
    return !GeometryUtils.isWithin(dot, dotA, 0.01f)
        ? neighbourB.cpy()
        : !GeometryUtils.isWithin(dot, dotB, 0.01f) ? neighbourA.cpy() : null;
  }

  private static Vector3 midpoint(final Vector3 pointA, final Vector3 pointB) {
    // Copies its inputs, so neither point is changed.
    return pointA.cpy().add(pointB.cpy()).scl(0.5f);
  }

  private static void setInfinite(final Vector3 vector) {
    vector.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
  }

  private void updateCorners() {
    // Corners are the eight sign combinations of the half dimensions in local coordinates, turned
    // to world by the transpose of rotation3 and shifted by centroid. With world axes, center
    // (0,0,0) and dimensions (2,4,6), cornerNNN is (-1,-2,-3) and cornerPPP (1,2,3).
    final Vector3 halfDimensions = new Vector3(dimensions.cpy().scl(0.5f));
    final Matrix3 inverseR3 = new Matrix3(rotation3).transpose();
    cornerNNN.set(-halfDimensions.x, -halfDimensions.y, -halfDimensions.z).mul(inverseR3).add(centroid);
    cornerNNP.set(-halfDimensions.x, -halfDimensions.y, halfDimensions.z).mul(inverseR3).add(centroid);
    cornerNPP.set(-halfDimensions.x, halfDimensions.y, halfDimensions.z).mul(inverseR3).add(centroid);
    cornerNPN.set(-halfDimensions.x, halfDimensions.y, -halfDimensions.z).mul(inverseR3).add(centroid);
    cornerPNN.set(halfDimensions.x, -halfDimensions.y, -halfDimensions.z).mul(inverseR3).add(centroid);
    cornerPNP.set(halfDimensions.x, -halfDimensions.y, halfDimensions.z).mul(inverseR3).add(centroid);
    cornerPPP.set(halfDimensions.x, halfDimensions.y, halfDimensions.z).mul(inverseR3).add(centroid);
    cornerPPN.set(halfDimensions.x, halfDimensions.y, -halfDimensions.z).mul(inverseR3).add(centroid);
    // Edges get copies of the corners, so a later translateCorners moves the corners but not the
    // edge endpoints.
    edgePPPtoPNP.set(cornerPPP.cpy(), cornerPNP.cpy());
    edgePPNtoPNN.set(cornerPPN.cpy(), cornerPNN.cpy());
    edgePPPtoPPN.set(cornerPPP.cpy(), cornerPPN.cpy());
    edgePNNtoPNP.set(cornerPNN.cpy(), cornerPNP.cpy());
    edgeNPPtoNNP.set(cornerNPP.cpy(), cornerNNP.cpy());
    edgeNPNtoNNN.set(cornerNPN.cpy(), cornerNNN.cpy());
    edgeNNNtoNNP.set(cornerNNN.cpy(), cornerNNP.cpy());
    edgeNPNtoNPP.set(cornerNPN.cpy(), cornerNPP.cpy());
    edgeNPPtoPPP.set(cornerNPP.cpy(), cornerPPP.cpy());
    edgeNNPtoPNP.set(cornerNNP.cpy(), cornerPNP.cpy());
    edgeNPNtoPPN.set(cornerNPN.cpy(), cornerPPN.cpy());
    edgePNNtoNNN.set(cornerPNN.cpy(), cornerNNN.cpy());
    // points holds the corner fields themselves, not copies, so translateCorners keeps points in
    // step with the corners.
    points = Array.with(cornerNNN, cornerNNP, cornerNPN, cornerNPP, cornerPPP, cornerPPN, cornerPNP, cornerPNN);
  }

  public Vector3 getNearestCorner(final Vector3 point) {
    final Vector3[] corners = corners();
    float minDistance = Float.POSITIVE_INFINITY;
    Vector3 nearest = null;
    for (final Vector3 corner : corners) {
      // Works on copies from corners(); ties keep the earlier corner in corners() order.
      final float distance = point.dst(corner);
      if (distance < minDistance) {
        minDistance = distance;
        nearest = corner;
      }
    }
    return nearest;
  }

  // Corner of obb nearest to the center of this box
  public Vector3 getNearestCornerOf(final OrientedBoundingBox obb) {
    float minDistance = Float.POSITIVE_INFINITY;
    Vector3 nearest = null;
    // obb.corners() copies, so the returned vector is detached from obb.
    final Vector3[] corners = obb.corners();
    for (final Vector3 corner : corners) {
      final float distance = centroid.dst(corner);
      if (distance < minDistance) {
        minDistance = distance;
        nearest = corner;
      }
    }
    return nearest;
  }

  private void translateCorners(final Vector3 delta) {
    // Shifts only the corners, and points through the shared objects; centroid must be moved
    // separately, as the rotate methods do.
    cornerNNN.add(delta);
    cornerNNP.add(delta);
    cornerNPP.add(delta);
    cornerNPN.add(delta);
    cornerPNN.add(delta);
    cornerPNP.add(delta);
    cornerPPP.add(delta);
    cornerPPN.add(delta);
  }

  // Adds every triangle of the current support points not yet known to the candidates
  private int buildHull(final ArrayList<Triangle> candidates, final ArrayList<Triangle> processed) {
    final int size = supportPoints.size();
    for (int i = 0; i < size; i++) {
      final Vector3 vertex = supportPoints.get(i);
      // Forms triangles from each vertex with index pairs from the modular arithmetic below,
      // skipping any already known. For four points, vertex 0 gives (0,1,2) and (0,2,3), vertex 1
      // gives (1,2,3) and (1,3,0), and the rest repeat these, leaving the four faces of the
      // tetrahedron. For three points only (0,1,2) is added, as (1,2,0) and (2,0,0) both count as
      // equal to it; for fewer than three none.
      for (int j = i; j < size - 2 + i; j++) {
        final int second = j < size - 1 ? j % (size - 1) + 1 : j % (size - 1);
        final int third = j < size - 2 ? j % (size - 2) + 2 : j % (size - 2);
        final Triangle triangle = new Triangle(vertex, supportPoints.get(second), supportPoints.get(third));
        if (!candidates.contains(triangle) && !processed.contains(triangle)) {
          candidates.add(triangle);
        }
      }
    }
    return 0;
  }

  private Plane findClosestFace(
      final Vector3 direction,
      final ArrayList<Triangle> triangles,
      final ArrayList<Triangle> candidates) {
    final Plane plane = new Plane();
    final Plane closestPlane = new Plane();
    final Triangle closest = new Triangle();
    final Vector3 intersection = new Vector3();
    float minDistance = Float.POSITIVE_INFINITY;
    for (final Triangle triangle : candidates) {
      if (!triangles.contains(triangle)) {
        final Vector3 vertex1 = triangle.vertex1;
        final Vector3 vertex2 = triangle.vertex2;
        final Vector3 vertex3 = triangle.vertex3;
        // Each normal is flipped to point along direction before the plane is built through
        // vertex1.
        final Vector3 normal = vertex2.cpy().sub(vertex1).crs(vertex3.cpy().sub(vertex1)).nor();
        if (direction.dot(normal) < 0) {
          normal.scl(-1);
        }
        plane.set(vertex1, normal);
        // The unused candidate whose plane the ray from the origin along direction meets nearest
        // wins.
        if (Intersector.intersectRayPlane(new Ray(Vector3.Zero, direction), plane, intersection)
            && intersection.len() < minDistance) {
          closestPlane.set(plane);
          minDistance = intersection.len();
          closest.set(triangle.vertex1, triangle.vertex2, triangle.vertex3);
        }
      }
    }
    // If no plane was met, closest is still three zero vectors and closestPlane the default plane,
    // and these are what get recorded and returned.
    triangles.add(closest);
    candidates.remove(closest);
    supportPoints.clear();
    // supportPoints becomes the chosen triangle with its vertices in reverse order; they are the
    // same objects the triangle holds.
    supportPoints.addAll(new ArrayList<>(Arrays.asList(closest.vertex3, closest.vertex2, closest.vertex1)));
    return closestPlane;
  }

  // Reduces the triangle simplex towards the origin and updates the search direction;
  // returns the triangle normal when the origin projects inside the triangle
  private Vector3 reduceSimplex(
      final Vector3 pointA,
      final Vector3 pointB,
      final Vector3 pointC,
      final Vector3 direction) {
    Vector3 normal = null;
    // pointA is the newest point; where the origin lies relative to edges AB and AC, seen from A,
    // decides which feature is kept.
    final Vector3 toOrigin = pointA.cpy().scl(-1);
    final Vector3 edgeAC = pointC.cpy().sub(pointA);
    final Vector3 edgeAB = pointB.cpy().sub(pointA);
    final Vector3 triangleNormal = edgeAB.cpy().crs(edgeAC);
    // (n x AC) . AO > 0 puts the origin outside edge AC: keep A and C, or else A and B, or just A,
    // with direction perpendicular to the kept edge towards the origin, or straight at it.
    if (triangleNormal.cpy().crs(edgeAC).dot(toOrigin) > 0) {
      if (edgeAC.dot(toOrigin) > 0) {
        supportPoints.remove(pointB);
        direction.set(edgeAC.cpy().crs(toOrigin).crs(edgeAC));
      } else if (edgeAB.dot(toOrigin) > 0) {
        supportPoints.remove(pointC);
        direction.set(edgeAB.cpy().crs(toOrigin).crs(edgeAB));
      } else {
        supportPoints.remove(pointB);
        supportPoints.remove(pointC);
        direction.set(toOrigin);
      }
    } else if (edgeAB.cpy().crs(triangleNormal).dot(toOrigin) > 0) {
      if (edgeAB.dot(toOrigin) > 0) {
        supportPoints.remove(pointC);
        direction.set(edgeAB.cpy().crs(toOrigin).crs(edgeAB));
      } else {
        supportPoints.remove(pointB);
        supportPoints.remove(pointC);
        direction.set(toOrigin);
      }
    } else {
      // Origin above or below the triangle: direction is the normal turned towards the origin.
      // scl(-1) flips triangleNormal itself, so the returned normal also faces the origin.
      if (triangleNormal.dot(toOrigin) > 0) {
        direction.set(triangleNormal);
      } else {
        direction.set(triangleNormal.scl(-1));
      }
      normal = triangleNormal;
    }
    return normal;
  }

  // Builds the matrix whose entries are the dot products of the resulting and starting axes
  private static Matrix3 computeAxisMatrix(
      final ArrayList<Vector3> startingAxes,
      final ArrayList<Vector3> resultingAxes) {
    final Matrix3 matrix = new Matrix3();
    // values[i*3+j] = resulting[i] . starting[j], loaded by Matrix3.set in column-major order and
    // then transposed, so row i holds resultingAxes[i] measured against the starting axes; with
    // the world axes as starting axes, row i is the box axis itself.
    final float[] values = new float[9];
    for (int i = 0; i < 3; i++) {
      final Vector3 axis = resultingAxes.get(i);
      for (int j = 0; j < 3; j++) {
        values[i * 3 + j] = axis.dot(startingAxes.get(j));
      }
    }
    return matrix.set(values).transpose();
  }

  private static boolean contains(final ArrayList<Vector3> vectors, final Vector3 vector) {
    for (final Vector3 other : vectors) {
      // Equality within 0.1 on each component, used to spot axes already listed.
      if (vector.epsilonEquals(other, 0.1f)) {
        return true;
      }
    }
    return false;
  }

  public OrientedBoundingBox expand(
      final Vector3 baseDimensionsBB,
      final Vector3 expandDirectionBB,
      final Vector3 shrinkDirectionBB) {
    // Full dimensions become base + shrink + expand; the center then moves half of expand along
    // the positive axes and half of shrink along the negative ones. Base (2,2,2), expand (1,0,0)
    // and shrink (0,0,0) give dimensions (3,2,2) and a center 0.5 further along axisX, so the
    // negative X face stays where it was.
    this.dimensions.set(
        baseDimensionsBB.x + shrinkDirectionBB.x + expandDirectionBB.x,
        baseDimensionsBB.y + shrinkDirectionBB.y + expandDirectionBB.y,
        baseDimensionsBB.z + shrinkDirectionBB.z + expandDirectionBB.z);
    this.centroid
        .add(axisX.cpy().scl(expandDirectionBB.x / 2))
        .add(axisY.cpy().scl(expandDirectionBB.y / 2))
        .add(axisZ.cpy().scl(expandDirectionBB.z / 2));
    this.centroid
        .add(axisX.cpy().scl(-1).scl(shrinkDirectionBB.x / 2))
        .add(axisY.cpy().scl(-1).scl(shrinkDirectionBB.y / 2))
        .add(axisZ.cpy().scl(-1).scl(shrinkDirectionBB.z / 2));
    // Does not go through setBounds, so rotation3 and the per-axis maps are kept; base dimensions
    // replace the current ones rather than adding to them.
    updateCorners();
    return this;
  }

  public OrientedBoundingBox rotateRounded(final Quaternion rotation) {
    final Vector3 deltaPivot = centroid.cpy().sub(pivot);
    // centroid goes to the pivot first so updateCorners builds the corners there.
    centroid.sub(deltaPivot);

    // Rotate obb axes
    GeometryUtils.roundToGrid(axisX.set(Vector3.X.cpy().mul(rotation)), 1000);
    GeometryUtils.roundToGrid(axisY.set(Vector3.Y.cpy().mul(rotation)), 1000);
    GeometryUtils.roundToGrid(axisZ.set(Vector3.Z.cpy().mul(rotation)), 1000);

    // The offset from the pivot is put into the old box-local coordinates with the old rotation3,
    // before rotation3 is rebuilt for the new axes.
    GeometryUtils.roundToGrid(deltaPivot.mul(rotation3), 1000);

    // Update rotation matrix
    rotation3 =
        computeAxisMatrix(
            new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)),
            new ArrayList<>(Arrays.asList(axisX, axisY, axisZ)));
    updateCorners();

    // Rotating those local coordinates with the same quaternion expresses them along the new axes,
    // so the center keeps its offset from the pivot in box terms. Pivot at the origin, world axes,
    // center (1,0,0), 90 degrees about Y: the local offset (1,0,0) becomes (0,0,-1), and calling
    // again with the same rotation leaves the center there, since the local offset is again
    // (1,0,0).
    GeometryUtils.roundToGrid(deltaPivot.mul(rotation), 1000);
    centroid.add(deltaPivot);
    translateCorners(deltaPivot);
    return this;
  }

  public OrientedBoundingBox shrink() {
    // Only the z dimension changes, shortened by 4 (2 * 2); the x and y terms subtract zero, and
    // setBounds rebuilds the corners about the same center, so both z faces move in by 2.
    dimensions.set(
        dimensions.x - Math.abs(0),
        dimensions.y - Math.abs(0),
        dimensions.z - Math.abs(2 * 2));
    return setBounds(centroid, axisX, axisY, axisZ, dimensions, pivot);
  }

  public Vector3 getBottomCenter() {
    // Center of the face on the negative axisY side: center (0,5,0), world axes and dimensions.y 4
    // give (0,3,0).
    return centroid.cpy().add(axisY.cpy().scl(-1).setLength(dimensions.y / 2));
  }

  public Vector3 getBackCenter() {
    // Center of the face on the negative axisZ side, found the same way.
    return centroid.cpy().add(axisZ.cpy().scl(-1).setLength(dimensions.z / 2));
  }

  public Quaternion getRotation() {
    // Shortest-arc rotation carrying world X onto axisX; a turn about axisX itself is not
    // captured, so the result need not reproduce axisY and axisZ.
    return new Quaternion().setFromCross(Vector3.X.cpy(), axisX.cpy());
  }

  public OrientedBoundingBox setDimensions(final Vector3 _dimensions) {
    // setBounds copies the given dimensions, rebuilds the corners and resets the per-axis maps.
    return setBounds(centroid, axisX, axisY, axisZ, _dimensions, pivot);
  }

  /**
   * Holder for three vertex references used by the penetration search; set stores the objects
   * given, not copies, so changing a vertex elsewhere changes the triangle.
   */
  public static final class Triangle {
    Vector3 vertex1;

    Vector3 vertex2;

    Vector3 vertex3;

    public Triangle(Vector3 vert1, Vector3 vert2, Vector3 vert3) {
      set(vert1, vert2, vert3);
    }

    public Triangle() {
      set(new Vector3(), new Vector3(), new Vector3());
    }

    // Triangles are equal when they share the same vertices, in any order
    @Override
    public boolean equals(Object o) {
      if (o == null) return false;
      if (this.getClass() == o.getClass()) {
        Triangle triangle = (Triangle) o;
        // Checks only that each vertex here occurs among the other's, using exact Vector3.equals,
        // so (a, b, b) equals (a, b, c).
        return (vertex1.equals(triangle.vertex1)
                || vertex1.equals(triangle.vertex2)
                || vertex1.equals(triangle.vertex3))
            && (vertex2.equals(triangle.vertex1)
                || vertex2.equals(triangle.vertex2)
                || vertex2.equals(triangle.vertex3))
            && (vertex3.equals(triangle.vertex1)
                || vertex3.equals(triangle.vertex2)
                || vertex3.equals(triangle.vertex3));
      }
      return false;
    }

    @Override
    public String toString() {
      return "[" + vertex1.toString() + "," + vertex2.toString() + "," + vertex3.toString() + ",]";
    }

    public void set(Vector3 vert1, Vector3 vert2, Vector3 vert3) {
      vertex1 = vert1;
      vertex2 = vert2;
      vertex3 = vert3;
    }
  }
}
