package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A solid body. */
public abstract class SolidBody extends SceneNode {

  public boolean moving;

  /** The body's oriented bounding box. */
  public OrientedBoundingBox shape;

  /** The body's convex hull. */
  public ConvexHull face;

  /** Reusable quaternion for swept rotations. */
  protected Quaternion sweptRotation;

  /** Whether this body is referenced in the registry. */
  private boolean registered;

  /** Creates an unregistered solid body. */
  protected SolidBody() {
    sweptRotation = new Quaternion();
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    // Takes a body that is still registered out of the shared registry when it is collected.
    if (registered) {
      unregisterBody();
    }
  }

  /** Unregisters this body, if it is listed in the registry that is. */
  public final void unregisterBody() {
    // The registered flag is left unchanged here; setRegistered(false) clears it before calling,
    // so the listing is checked instead of the flag.
    if (SceneNodeRegistry.getInstance().listeners.remove(this)) {
      Gdx.app.debug(
          "Body Ref count -", String.valueOf(SceneNodeRegistry.getInstance().listeners.size()));
    }
  }

  /**
   * Invalidates this node, updating its shape and face to its current transform.
   *
   * @param rotated When true, the current rotation is applied as well.
   * @param scaled When true, the shape is rebuilt from scratch.
   */
  @Override
  public final void invalidate(boolean rotated, boolean scaled) {
    // Unregistered bodies keep their shape and face untouched.
    if (!registered) {
      return;
    }
    switch (VisualizationScreen.getSampleCount()) {
      case SnapMode.NONE:
        if (face != null) {
          face = null;
        }
        break;
      case SnapMode.BOUNDING_BOX:
        if (shape == null || scaled) {
          shape = createShape(position, rotation);
          shape.setPivot(position);
        } else {
          // Moves by the offset from the old pivot, then stores the new pivot so the next call
          // measures from here.
          shape.moveBy(position.cpy().sub(shape.pivot.cpy()));
          shape.setPivot(position);
          if (rotated) {
            shape.rotateRounded(transform.getRotation(new Quaternion()));
          }
        }
        if (face != null) {
          face = null;
        }
        break;
      case SnapMode.CONVEX_HULL:
        if (shape == null || scaled) {
          shape = createShape(position, rotation);
          shape.setPivot(position);
        } else {
          shape.moveBy(position.cpy().sub(shape.pivot.cpy()));
          shape.setPivot(position);
          if (rotated) {
            shape.rotateRounded(transform.getRotation(new Quaternion()));
          }
        }
        // Selected bodies keep their previous face.
        if (!selected) {
          if (face == null) {
            // The face follows the local position, as the shape does.
            face = createFace(position, rotation);
          } else {
            face.translate(position.cpy().sub(face.getPivot()));
            face.setPivot(position);
            if (rotated) {
              face.rotate(transform.getRotation(new Quaternion()));
            }
          }
        }
        break;
      default:
        break;
    }
  }

  public final void setRegistered(final boolean registered) {
    this.registered = registered;
    // A body is listed once, and only when its bounds have volume; a flat body stays flagged as
    // registered without being listed.
    if (this.registered) {
      OrientedBoundingBox bounds = getBounds();
      if (!SceneNodeRegistry.getInstance().listeners.contains(this) && bounds.hasVolume()) {
        SceneNodeRegistry.getInstance().listeners.add(this);
      }
      Gdx.app.debug(
          "Body Ref count +", String.valueOf(SceneNodeRegistry.getInstance().listeners.size()));
    } else {
      unregisterBody();
    }
  }

  /**
   * Rotates this body around a point along a given axis, considering collisions.
   *
   * <p>When the rotated body overlaps another body, the rotation is limited to the angle at which
   * both bodies touch. Bodies in {@code anchoredBodies} are ignored.
   *
   * @param axis The axis of rotation.
   * @param deltaAngle The desired rotation amount.
   * @param center The desired center of rotation.
   * @param anchoredBodies The bodies to ignore.
   * @return The rotation amount after collision handling.
   */
  public final float sweepRotation(
      Vector3 axis,
      float deltaAngle,
      Vector3 center,
      Array<Furniture2> anchoredBodies) {
    float rotated = deltaAngle;

    boolean rotationOccured = true;

    CopyOnWriteArrayList<SolidBody> neighbors = SceneNodeRegistry.getInstance().listeners;
    Array<SolidBody> affBodies = new Array<>();

    for (SolidBody solidBody : neighbors) {
      // Every registered body is cast to Furniture2, so a registered body of another type throws
      // ClassCastException.
      if (!anchoredBodies.contains((Furniture2) solidBody, true)) {
        affBodies.add(solidBody);
      }
    }

    int innerAngle = deltaAngle > 0 ? 1 : -1;

    for (SolidBody affected : affBodies) {
      // Rebuilt per body from the current rotated value, which an earlier body may already have
      // reduced.
      final OrientedBoundingBox ownShape =
          getShape()
              .duplicate()
              .rotateAroundPoint(center, sweptRotation.set(axis, rotated))
              .moveUp(-pivot.cpy().y);

      final OrientedBoundingBox itemFurniture = affected.getShape();

      // For a selected body the test is reversed: it counts as a hit when the shapes do not
      // intersect.
      if (itemFurniture == null
          || ownShape == null
          || !itemFurniture.hasVolume()
          || !(affected.selected
              ? !itemFurniture.intersects(ownShape)
              : ownShape.overlapsConvex(itemFurniture, false))) {
        continue;
      }

      // Compute the angle
      OrientedBoundingBox own = getShape();
      OrientedBoundingBox other = itemFurniture;

      Vector3 contact = new Vector3();
      Vector3 ownCentroid = own.getCenter(new Vector3());
      Vector3 otherCentroid = other.getCenter(new Vector3());

      findAngle:
      {
        Vector3 closestPointOtherA;
        Vector3 closestPointOtherB;
        Vector3 closestPointOwnA;
        Vector3 closestPointOwnB;

        if (!affected.selected) {
          closestPointOwnA = other.getNearestCornerOf(own);
          closestPointOtherA = other.getNearestCorner(closestPointOwnA);

          Ray crossRay = new Ray(ownCentroid, otherCentroid.cpy().sub(ownCentroid));
          own.intersectRay(crossRay, contact);
          OrientedBoundingBox.Face ownFace = own.findFace(contact);

          other.intersectRay(
              crossRay.set(closestPointOwnA, otherCentroid.cpy().sub(closestPointOwnA)), contact);
          OrientedBoundingBox.Face otherFace = other.findFace(contact);
          if (otherFace == OrientedBoundingBox.Face.FACE_ERROR
              || ownFace == OrientedBoundingBox.Face.FACE_ERROR) {
            rotated = 0;
            break findAngle;
          }
          closestPointOtherB = other.getFacePoint(closestPointOtherA, otherFace, axis);
          closestPointOwnB = own.getFacePoint(closestPointOwnA, ownFace, axis);
        } else {
          closestPointOtherA = other.getNearestCorner(ownCentroid);
          closestPointOwnA = own.getNearestCorner(closestPointOtherA);

          Vector3 dir = other.getContactAxes().get(0);

          OrientedBoundingBox.Face[] candidates = new OrientedBoundingBox.Face[2];
          OrientedBoundingBox.Face otherFace;

          if (dir.equals(Vector3.X)) {
            candidates[0] = OrientedBoundingBox.Face.FACE_X_NEG;
            candidates[1] = OrientedBoundingBox.Face.FACE_X_POS;
            otherFace = other.findFaceAmong(closestPointOtherA, candidates);
          } else if (dir.equals(Vector3.Y)) {
            candidates[0] = OrientedBoundingBox.Face.FACE_Y_NEG;
            candidates[1] = OrientedBoundingBox.Face.FACE_Y_POS;
            otherFace = other.findFaceAmong(closestPointOtherA, candidates);
          } else {
            // Only the three coordinate axes are handled; any other contact axis allows no
            // rotation.
            if (!dir.equals(Vector3.Z)) {
              rotated = 0;
              break findAngle;
            }
            candidates[0] = OrientedBoundingBox.Face.FACE_Z_NEG;
            candidates[1] = OrientedBoundingBox.Face.FACE_Z_POS;
            otherFace = other.findFaceAmong(closestPointOtherA, candidates);
          }

          if (otherFace == OrientedBoundingBox.Face.FACE_X_NEG
              || otherFace == OrientedBoundingBox.Face.FACE_Y_NEG
              || otherFace == OrientedBoundingBox.Face.FACE_Z_NEG) {
            // The contact axis is flipped in place so the ray leaves the own centroid towards the
            // touched face.
            dir.scl(-1);
          }
          own.intersectRay(new Ray(ownCentroid, dir), contact);
          OrientedBoundingBox.Face ownFace = own.findFace(contact);
          if (otherFace == OrientedBoundingBox.Face.FACE_ERROR
              || ownFace == OrientedBoundingBox.Face.FACE_ERROR) {
            rotated = 0;
            break findAngle;
          }
          closestPointOtherB = other.getFacePoint(closestPointOtherA, otherFace, axis);
          closestPointOwnB = own.getFacePoint(closestPointOwnA, ownFace, axis);
        }

        if (closestPointOtherB != null && closestPointOwnB != null) {
          // Project all points onto the plane of rotation
          closestPointOtherA.sub(axis.cpy().scl(closestPointOtherA));
          closestPointOwnA.sub(axis.cpy().scl(closestPointOwnA));
          closestPointOtherB.sub(axis.cpy().scl(closestPointOtherB));
          closestPointOwnB.sub(axis.cpy().scl(closestPointOwnB));
          ownCentroid.cpy().sub(axis.cpy().scl(ownCentroid));

          Vector3 pivotTmp = new Vector3();
          Vector3 pivotTmp2 = new Vector3();

          // Now find a vector to the pivot point to see if we are rotating towards or away from
          // the collision point
          Vector3 perpVec = closestPointOtherA.cpy().sub(ownCentroid);
          Vector3 normal = Vector3.Y;
          Vector3 projVec = closestPointOwnB.cpy().sub(closestPointOwnA).crs(normal).nor();
          // Orient the edge normal towards the other body, swapping the edge ends to match.
          if (perpVec.dot(projVec) < 0) {
            projVec.scl(-1);
            Vector3 swap = new Vector3(closestPointOwnA);
            closestPointOwnA.set(closestPointOwnB);
            closestPointOwnB.set(swap);
          }
          // Turns the normal by 1 degree about Y in the requested rotation direction, to decide
          // which end of the edge leads.
          switch (innerAngle) {
            case 1:
              projVec.mul(new Quaternion(Vector3.Y, 1));
              break;
            default:
              projVec.mul(new Quaternion(Vector3.Y, -1));
              break;
          }
          if (closestPointOwnB.cpy().sub(closestPointOwnA).dot(projVec) > 0) {
            pivotTmp.set(closestPointOwnA);
          } else {
            pivotTmp.set(closestPointOwnB);
          }
          pivotTmp2.set(
              pivotTmp.dst(closestPointOtherA) > pivotTmp.dst(closestPointOtherB)
                  ? closestPointOtherB
                  : closestPointOtherA);

          // [Angle between this position and the expected position]
          rotated =
              Math.min(
                  computeAngle(closestPointOtherA, closestPointOtherB, ownCentroid, pivotTmp),
                  computeAngle(closestPointOwnA, closestPointOwnB, ownCentroid, pivotTmp2));
        } else {
          rotated = 0;
        }
      }

      // Direction of the computed angle, compared with the requested direction below so the result
      // keeps the requested sign.
      int turn = rotated >= 0 ? 1 : -1;

      // Angles under 2 degrees, and the infinity returned for no contact, are treated as no
      // rotation.
      if (Math.abs(rotated) < 2f || Float.isInfinite(rotated)) {
        rotated = 0;
      }
      if (innerAngle != turn) {
        rotated = -1 * rotated;
      }
      rotateAround(axis, rotated, center);
      final boolean stillColliding = getShape().overlapsConvex(itemFurniture, false);
      // The trial rotation is undone; the final rotation below applies the result once.
      rotateAround(axis, -rotated, center);
      if (stillColliding) {
        rotated = 0;
      }
    }

    if (rotationOccured) {
      rotateAround(axis, rotated, center);
    }
    return rotated;
  }

  /**
   * Moves this body along a vector, considering collisions.
   *
   * <p>Overlapped bodies push this body back. The move is cancelled when it would be pushed back
   * too far or when it still overlaps another body. Bodies in {@code anchoredBodies} are ignored.
   *
   * @param translation The desired translation.
   * @param worldSpace The translation space.
   * @param npts The snap mode.
   * @param anchoredBodies The bodies to ignore.
   * @return True if the move was cancelled or needed more than one push round.
   */
  public final boolean moveWithCollisions(
      Vector3 translation,
      boolean worldSpace,
      int npts,
      Array<Furniture2> anchoredBodies) {
    if (translation.isZero()) {
      return false;
    }

    // The body is moved first; the collision loop then works on a copy of its shape, and only the
    // final push is applied to the body.
    final Vector3 previousPosition = position.cpy();
    translate(translation, worldSpace);

    CopyOnWriteArrayList<SolidBody> neighbors = SceneNodeRegistry.getInstance().listeners;
    ArrayList<SolidBody> items = new ArrayList<>();
    collectNearby(neighbors, items, this.getShape().duplicate().moveUp(pivot.cpy().y), anchoredBodies);

    // Check if candidates are valid
    if (items.isEmpty()) {
      return false;
    }

    Vector3 last = new Vector3();
    Vector3 sum = new Vector3();
    ConvexHull ownSupport = npts == SnapMode.CONVEX_HULL ? getRestingFace().copy() : null;
    OrientedBoundingBox ownShape = getShape().duplicate();
    boolean touching = true;
    int rounds = 0;
    // At most 50 rounds; touching reflects only the last item checked in a round.
    while (touching && rounds < 50) {
      rounds++;
      // A near-zero translation skips the push but still counts a round, so the loop ends after 50
      // rounds.
      if (translation.epsilonEquals(Vector3.Zero, .01f)) {
        continue;
      }
      // Push back objects with which we collided
      for (SolidBody item : items) {
        if (item.selected) {
          touching = pushOut(item, ownShape, ownSupport, last, sum);
          continue;
        }
        Vector3 pushVector = new Vector3();
        if (ownSupport != null) {
          ConvexHull support = item.getRestingFace();
          if (ownSupport.collidesWith(support)) {
            touching = true;
            pushVector.set(ownSupport.penetrationVector(support, translation.cpy()));
            // The push always opposes the requested translation.
            if (pushVector.dot(translation) > 0) {
              pushVector.scl(-1);
            }
            ownSupport.translate(GeometryUtils.roundToGrid(pushVector, 1000));
            ownShape.moveBy(pushVector);
          } else {
            touching = false;
          }
        } else {
          OrientedBoundingBox rhs = item.getShape();

          if (ownShape.overlapsConvex(rhs, false)) {
            touching = true;

            pushVector.set(ownShape.computePenetration(translation.cpy(), rhs));
            if (pushVector.dot(translation) > 0) {
              pushVector.scl(-1);
            }
            ownShape.moveBy(pushVector);
          } else {
            touching = false;
          }
        }
        last.set(pushVector);
        sum.add(pushVector);
      }
    }

    // Pushed back by more than 1.5 times the move, e.g. a push of 16 against a move of 10: the
    // move is undone.
    if (sum.len() > 1.5f * translation.len()) {
      // cancel
      translate(previousPosition, false);
      return true;
    }
    items.clear();
    collectNearby(neighbors, items, ownShape, anchoredBodies);
    for (SolidBody item : items) {
      boolean hit;
      if (item.selected) {
        hit = !item.getShape().intersects(ownShape);
      } else if (npts == SnapMode.CONVEX_HULL) {
        // ownSupport is only built in convex hull mode, which this branch requires.
        hit = ownSupport.collidesWith(item.getRestingFace());
      } else {
        hit = ownShape.overlapsConvex(item.getShape(), false);
      }
      if (hit) {
        // Collides with something
        translate(previousPosition, false);
        return true;
      }
    }

    // Restore up/down translation
    if (translation.y == 0) {
      sum.y = 0;
    } else if (translation.z == 0) {
      sum.z = 0;
    }
    translate(sum, true);

    // True also when the move succeeded but needed more than one round.
    return rounds > 1;
  }

  private void collectNearby(
      CopyOnWriteArrayList<SolidBody> neighbors,
      ArrayList<SolidBody> items,
      OrientedBoundingBox ownShape,
      Array<Furniture2> anchoredBodies) {
    for (SolidBody item : neighbors) {
      if (item == this
          || (anchoredBodies != null && anchoredBodies.contains((Furniture2) item, true))) {
        continue;
      }

      OrientedBoundingBox rhs = item.getShape();
      if (item.selected) {
        // Selected bodies are only kept while this shape does not intersect them.
        if (!rhs.intersects(ownShape)) {
          items.add(item);
        }
      } else {
        float dst = ownShape.getCenter(new Vector3()).dst(rhs.getCenter(new Vector3()));
        float halfDst = ownShape.getDimensionsInto(new Vector3()).len()
            + rhs.getDimensionsInto(new Vector3()).len();
        // Near means center distance at most 1.5 times the sum of both diagonals. E.g. diagonals 2
        // and 3 give a limit of 7.5.
        if (dst <= halfDst * 1.5f) {
          // Nearby bodies go first
          items.add(0, item);
        }
      }
    }
  }

  private ConvexHull getRestingFace() {
    // Built lazily from the local position.
    if (face == null) {
      face = createFace(position, rotation);
    }
    return face;
  }

  private static boolean pushOut(
      SolidBody item, OrientedBoundingBox shape, ConvexHull support, Vector3 last, Vector3 sum) {
    OrientedBoundingBox rhs = item.getBounds();

    final boolean hit;
    if (!rhs.intersects(shape)) {
      // Push the shape out along each contact axis, with a small margin
      final Map<Vector3, Float> distances = new HashMap<>(rhs.axisDistances);
      for (Vector3 axis : rhs.getContactAxes()) {
        float sign =
            rhs.getCenter(new Vector3())
                        .sub(shape.getCenter(new Vector3()))
                        .dot(axis)
                    > 0
                ? -1
                : 1;
        // scl and add change the contact axis vector itself, so support, last and sum below
        // receive that scaled vector. The sign pushes the shape away from the other body's center,
        // with a 0.5 margin.
        shape.moveBy(
            GeometryUtils.roundToGrid(
                axis.scl(distances.get(axis) * sign).add(axis.cpy().setLength(0.5f)), 1000));
        if (support != null) {
          support.translate(axis);
        }
        last.set(axis);
        sum.add(axis);
      }
      // Returns true when the shapes do not intersect, so the caller keeps pushing.
      hit = true;
    } else {
      hit = false;
    }
    return hit;
  }

  private ConvexHull createFace(Vector3 position, Quaternion rotation) {
    ConvexHull intervals = this.getIntervals();
    ConvexHull support =
        intervals.transform(new Matrix4(position, rotation, new Vector3(1, 1, 1)));
    support.setPivot(position);
    return support;
  }

  public final OrientedBoundingBox createShape(final Vector3 position, Quaternion rotation) {
    OrientedBoundingBox shape = getWorldBounds().duplicate();
    // Rotation about the center comes before the move, so the body turns in place instead of
    // around the origin.
    shape.rotateAroundCenter(rotation);
    shape.moveBy(position);
    shape.setPivot(position);
    return shape;
  }

  /**
   * Computes the angle, around the pivot, between the given point and the point of the segment
   * that is as far from the pivot as the given point.
   *
   * @param p1 First segment point.
   * @param p2 Second segment point.
   * @param pivot Pivot point.
   * @param point Point to rotate.
   * @return The angle in degrees, or infinity if the segment has no such point.
   */
  private static float computeAngle(Vector3 p1, Vector3 p2, Vector3 pivot, Vector3 point) {
    float angle = 0;
    // Point projected on the segment
    Vector3 projP = GeometryUtils.closestPointOnSegment(p1, p2, pivot);

    // Vector from the pivot to the projected location
    Vector3 pivotC = projP.cpy().sub(pivot);
    Vector3 proj2 = p1.cpy().sub(p2);

    // Scale the vector so the resulting point is as far from the pivot as the given point
    proj2.setLength((float) Math.sqrt(pivot.dst(point) * pivot.dst(point) - pivotC.len() * pivotC.len()));

    // Make sure the vector points towards the given point
    if (proj2.dot(point.cpy().sub(projP)) < 0) {
      proj2.scl(-1);
    }
    Vector3 intersectCandidate = pivot.cpy().add(pivotC).add(proj2);

    // A candidate outside the segment yields infinity, which the caller turns into no rotation.
    if (!GeometryUtils.isCollinearBetween(p1, p2, intersectCandidate)) {
      angle = Float.POSITIVE_INFINITY;
    } else {
      Vector3 toPoint = point.cpy().sub(pivot).nor();
      float degrees =
          (float) Math.acos(intersectCandidate.sub(pivot).nor().dot(toPoint)) * 57.295776f;
      if (!Float.isNaN(degrees)) {
        angle = degrees;
      }
    }
    return angle;
  }

  public final OrientedBoundingBox getShape() {
    if (shape == null) {
      shape = getBounds();
    }
    return shape;
  }

  @Override
  public final void update() {
    // Rebuild the lazily initialised shapes
    shape = getBounds();
    if (VisualizationScreen.getSampleCount() == SnapMode.CONVEX_HULL) {
      face = createFace(position, rotation);
    }
  }

  @Override
  public void disposeNode() {
    shape = null;
    face = null;
  }

  /**
   * Snaps this body against a candidate body with the same orientation, then moves it
   * considering collisions.
   *
   * @param candidate The body to snap to; searched for again when snapping is disabled.
   * @param npts The snap mode used to search the candidate.
   * @param orientation The orientation whose locked axis is ignored while searching.
   * @param anchoredBodies The bodies to ignore.
   * @return The result of the move with collisions, or false if no candidate fits.
   */
  public final boolean tryMove(
      Furniture2 candidate,
      int npts,
      Model3D.Orientation orientation,
      Array<Furniture2> anchoredBodies) {
    OrientedBoundingBox own = getShape();
    Vector3 size = new Vector3();
    own.getDimensionsInto(size);
    // With snapping enabled the given candidate is used as is and must not be null.
    if (!VisualizationScreen.isSnapEnabled()) {
      // Go through the listeners and find a node close to this one
      candidate =
          findNearest(
              SceneNodeRegistry.getInstance().listeners,
              new Vector3(),
              size,
              new Vector3(),
              new Vector3(),
              npts,
              orientation,
              anchoredBodies);
      if (candidate == null) {
        return false;
      }
    }
    Vector3 translation = new Vector3();

    // anchoredBodies must not be null here. Anchored candidates give a zero translation.
    if (!anchoredBodies.contains(candidate, true)) {
      OrientedBoundingBox rhs = candidate.getShape();

      // Do we absolutely have the same orientation?
      if (((Furniture2) this).orientation != candidate.orientation) {
        return false;
      }
      Vector3 contact = new Vector3();
      // Project this node onto the candidate and compute the translation to get flush with it
      switch (candidate.orientation) {
        case wall:
          {
            Vector3 rhsAxisY = rhs.axisY.cpy().scl(-1);
            own.intersectRay(new Ray(own.getCenter(new Vector3()), rhsAxisY), contact);
            // Moves the ray contact onto the candidate's face lying half its depth along the push
            // direction.
            rhs.getCenter(translation)
                .add(rhsAxisY.cpy().scl(rhs.dimensions.y / 2))
                .sub(contact);
            // Remove the axes the push direction does not use
            translation.scl(
                GeometryUtils.isWithin(rhsAxisY.x, 0, 0.01f) ? 0 : 1,
                GeometryUtils.isWithin(rhsAxisY.y, 0, 0.01f) ? 0 : 1,
                GeometryUtils.isWithin(rhsAxisY.z, 0, 0.01f) ? 0 : 1);
            break;
          }
        case floor:
          {
            Vector3 negative = rhs.axisZ.cpy().scl(-1);
            own.intersectRay(new Ray(own.getCenter(new Vector3()), negative), contact);
            rhs.getCenter(translation)
                .add(negative.cpy().scl(rhs.dimensions.z / 2))
                .sub(contact);
            // Remove the axes the push direction does not use
            translation.scl(
                GeometryUtils.isWithin(negative.x, 0, 0.01f) ? 0 : 1,
                GeometryUtils.isWithin(negative.y, 0, 0.01f) ? 0 : 1,
                GeometryUtils.isWithin(negative.z, 0, 0.01f) ? 0 : 1);
            break;
          }
        default:
          break;
      }
      // Snaps farther than 50 are dropped; moveWithCollisions then returns false for the zero
      // translation.
      if (translation.len() > 50) {
        translation.scl(0);
      }
    }
    return moveWithCollisions(
        translation, true, VisualizationScreen.getSampleCount(), anchoredBodies);
  }

  /**
   * Finds the nearest body to snap to.
   *
   * @return The nearest body, or null if none is close enough.
   */
  public final Furniture2 findNearest(
      CopyOnWriteArrayList<SolidBody> listeners,
      Vector3 bodyCentroid,
      Vector3 bodySize,
      Vector3 candidateSize,
      Vector3 target,
      int npts,
      Model3D.Orientation orient,
      Array<Furniture2> anchoredBodies) {
    Furniture2 nearestNode = null;
    float nearestDistance = Float.POSITIVE_INFINITY;
    // If we haven't found anything yet, arbitrary distance
    target.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    // bodyCentroid is reset so a body that is not close enough stays infinite and is skipped.
    for (SolidBody solidBody : listeners) {
      bodyCentroid.set(
          Float.POSITIVE_INFINITY,
          Float.POSITIVE_INFINITY,
          Float.POSITIVE_INFINITY);

      if (solidBody == this
          || solidBody.selected
          || anchoredBodies.contains((Furniture2) solidBody, true)) {
        continue;
      }

      switch (npts) {
        case SnapMode.BOUNDING_BOX:
          solidBody.getShape().getDimensionsInto(candidateSize);
          // Reads the shape field directly, so it must already be built for this body.
          float dst =
              this.shape
                  .getCenter(new Vector3())
                  .dst(solidBody.getShape().getCenter(new Vector3()));
          float mixedBoundingBoxHalfSize = bodySize.len() + candidateSize.len();
          if (dst <= mixedBoundingBoxHalfSize * 1.5f) {
            bodyCentroid.set(this.shape.separation((ConvexHull) solidBody.getShape()));
          }
          break;
        case SnapMode.CONVEX_HULL:
          candidateSize.set(solidBody.getRestingFace().getDimensions());
          float dst2 =
              getRestingFace()
                  .getCentroid()
                  .dst(solidBody.getRestingFace().getCentroid());
          float mixedSize = bodySize.len() + candidateSize.len();
          if (dst2 <= 1.5f * mixedSize) {
            bodyCentroid.set(getRestingFace().separation(solidBody.getRestingFace()));
          }
          break;
        default:
          break;
      }
      if (GeometryUtils.isFinite(bodyCentroid)) {

        // Zero the locked axis for this orientation
        switch (orient) {
          case floor:
            bodyCentroid.y = 0;
            break;
          case wall:
            bodyCentroid.z = 0;
            break;
          default:
            break;
        }

        // Separations of 50 or more are ignored. One of 1 or less still selects the body but
        // leaves target infinite, as the body is close enough already.
        if (bodyCentroid.len() < 50 && bodyCentroid.len() < nearestDistance) {
          nearestDistance = bodyCentroid.len();
          if (bodyCentroid.len() > 1) {
            target.set(bodyCentroid);
          } else {
            target.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
          }
          nearestNode = (Furniture2) solidBody;
        }
      }
    }
    return nearestNode;
  }
}
