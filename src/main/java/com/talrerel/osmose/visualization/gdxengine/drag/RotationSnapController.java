/*
 * Rotates the selected group about a pivot, around Y for floor and Z for wall, and can pull the
 * shared itemGroup box onto the nearest multiple of 90 degrees. rotateGroup turns itemGroup first
 * and adds any magnet correction from snapAngle. It then turns each selected item through
 * rotateItem, and when collisions shorten one item's turn, the items already turned are brought to
 * that shorter angle so the group stays rigid. onStartSelection rebuilds the snap grid around
 * itemGroup with magnetism before rotation starts.
 */
package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;

/**
 * Controller that use the FloorSnapCorner as visualisation object for
 * rotating elements.
 */
public final class RotationSnapController extends RotateController {

    public RotationSnapController(
            final ItemManager scene,
            final Camera camera
    ) {
        super(scene, camera);
    }

    @Override
    public final void onStartSelection() {
        this.setTarget(super.scene.itemGroup, true);
    }

    @Override
    public final float rotateGroup(Array<Furniture2> group, float angle,
                                   Model3D.Orientation orientation, int snap, boolean magnet, Vector3 rotationAxe) {

        // An empty group or a zero angle returns the angle unchanged, and neither itemGroup nor
        // any item is turned.
        if (group.size <= 0)
            return angle;

        if (angle == 0)
            return angle;
        float finalAngle = angle;

        float currentGroupAngle;
        // Only wall and floor turn itemGroup; for floor_and_wall or any other orientation this
        // switch does nothing and rotateItem leaves every item as is, so the input angle comes
        // back.
        switch (orientation) {

            // Sur un mur, l'objet a des coordonnées locales x,y
            // avec z local = 0
            case wall: {
                // On choisit l'axe de rotation
                final Vector3 rotationVector = Vector3.Z.cpy();

                // on récup l'angle actuel de la matrice
                currentGroupAngle =
                        super.scene.itemGroup.getRotation().getAngleAround
                                (rotationVector);

                // on rotate la matrice du groupe
                super.scene.itemGroup.rotateAroundPoint(rotationAxe, new
                        Quaternion(rotationVector.cpy(), angle));


                // on teste si la matrice du groupe doit bloquer un angle
                if (magnet) {
                    // currentGroupAngle is read before the turn and snapAngle reads the box after
                    // it, so the branch it picks depends on the old orientation. rotationAxe is
                    // used as the pivot point here; RotateController passes the average selection
                    // position.
                    float snapAngle = snapAngle(super.scene.itemGroup,
                            rotationVector.cpy(), angle, currentGroupAngle, rotationAxe);
                    // Infinity means no snap was made; otherwise the box has already been turned
                    // by the correction, so the items receive the same extra amount.
                    if (!Float.isInfinite(snapAngle))
                        angle += snapAngle;
                }
                break;
            }

            // Dans le cas floor, l'objet a des coordonnées locales x,z
            // avec y local = 0
            case floor: {
                // On choisit l'axe de rotation
                final Vector3 rotationVector = Vector3.Y.cpy();

                // on récup l'angle actuel de la matrice
                currentGroupAngle =
                        super.scene.itemGroup.getRotation().getAngleAround
                                (rotationVector);

                // on rotate la matrice du groupe
                super.scene.itemGroup.rotateAroundPoint(rotationAxe, new
                        Quaternion(rotationVector.cpy(), angle));

                // on teste si la matrice du groupe doit bloquer un angle
                if (magnet) {
                    float snapAngle = snapAngle(super.scene.itemGroup,
                            rotationVector.cpy(), angle, currentGroupAngle, rotationAxe);
                    if (!Float.isInfinite(snapAngle))
                        angle += snapAngle;
                }
                break;
            }
        }

        // Each item gets the running angle. Example: angle 10, item 2 sweeps only 6, so items 0
        // and 1 are turned by -4 and item 3 starts from 6. Differences up to 0.1 degree are not
        // corrected.
        for (int i = 0; i < group.size; i++) {
            float theta = rotateItem(group.get(i),
                    snap, orientation, angle, rotationAxe, group);


            // si l'angle obtenu diffère, on applique l'écart aux éléments
            // déjà tournés
            if (!GeometryUtils.isWithin(angle, theta, 0.1f))
                for (int index = i - 1; index >= 0; index--)
                    rotateItem(group.get(index),
                            snap, orientation, theta - angle, rotationAxe,
                            group);
            finalAngle = theta;
            angle = theta;
        }
        // The angle reached by the last item is returned, and callers subtract it from their own
        // running angle.
        return finalAngle;
    }


    /**
     * Measures the angle, around the given axis, from the box's axisX to Z. When that angle modulo
     * 90 is within 3 degrees of 0 or 90, the box is turned the rest of the way and the correction
     * is returned; otherwise positive infinity is returned and the box is left untouched.
     */
    private static float snapAngle(final OrientedBoundingBox item, final Vector3
            rotationAxe, float angle, float currentItemAngle, final Vector3
                                           rotationPoint) {
        float res = Float.POSITIVE_INFINITY;
        Quaternion q = (new Quaternion()).setFromCross(item.axisX.cpy(), Vector3
                .Z);
        float a = q.getAngleAround(rotationAxe);
        final float maxValue = 3;
        // Java % keeps the sign of a, so a negative a gives a remainder in (-90, 0]; one near -90
        // matches neither branch and is not snapped.
        if (GeometryUtils.isWithin(a % 90, 0, maxValue)) {
            if (GeometryUtils.isWithin(currentItemAngle % 90, 0, maxValue)
                    || GeometryUtils.isWithin(currentItemAngle % 90, 90,
                    maxValue)) {
                angle = (angle <= 0) ? a % 90 : -a % 90;
            } else {
                angle = (angle <= 0) ? -a % 90 : a % 90;
            }
            res = applyRotation(item, rotationAxe, angle, rotationPoint);
        } else if (GeometryUtils.isWithin(a % 90, 90, maxValue)) {
            // Example: a = 88 and currentItemAngle 45, which is not near 0 or 90, so the else
            // branch gives 90 - 88 = 2 for a positive drag and a further 2 degree turn.
            if (GeometryUtils.isWithin(currentItemAngle % 90, 0, maxValue)
                    || GeometryUtils.isWithin(currentItemAngle % 90, 90,
                    maxValue)) {
                angle = (angle <= 0) ? 90 - a % 90 : -90 + a % 90;
            } else {
                angle = (angle <= 0) ? -90 + a % 90 : 90 - a % 90;
            }
            res = applyRotation(item, rotationAxe, angle, rotationPoint);
        }

        return res;
    }

    private static float applyRotation(final OrientedBoundingBox item,
                                       final Vector3 rotationAxe, final float angle, final Vector3
                                               rotationPoint) {
        Quaternion q = new Quaternion(rotationAxe, angle);
        item.rotateAroundPoint(rotationPoint, q);
        return angle;
    }

    /**
     * Applique la rotation à un élément du groupe et renvoie l'angle
     * effectivement appliqué.
     */
    private static float rotateItem(final AbstractNode nextItem,
                                    final int snap, final Model3D.Orientation o, final float
                                            angle, final Vector3 rso, final Array<Furniture2> selection) {
        // With a snap mode other than NONE, sweepRotation may return a smaller angle. Without one,
        // the item turns freely and the requested angle is returned.
        float newAngle = angle;

        // angle peut etre modifié par les collisions
        switch (o) {
            case floor:
                if (snap != SnapMode.NONE) {
                    newAngle = nextItem.sweepRotation(Vector3.Y, angle, rso,
                            selection);
                } else {
                    nextItem.rotateAround(Vector3.Y, angle, rso);
                }
                break;

            case wall: {
                if (snap != SnapMode.NONE) {
                    newAngle = nextItem.sweepRotation(Vector3.Z, angle, rso,
                            selection);
                } else {
                    nextItem.rotateAround(Vector3.Z, angle, rso);
                }
                break;
            }

        }

        return newAngle;
    }
}
