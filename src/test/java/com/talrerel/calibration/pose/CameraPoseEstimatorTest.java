/*
 * Checks that a pose estimated from four projected sheet corners recovers a known synthetic
 * camera, and that projecting before any estimate throws CalibrationException. The known camera is
 * built by hand as a look-at transform. BoofCV's pinhole model projects the BlanksheetDetector's
 * world corners through it, along with a far point on the world vertical. Those pixels feed a
 * VerticalAlignmentEstimator that wraps a CameraPoseEstimator. Its result is compared with the
 * camera's position, view direction and up vector, and with the reprojection of a corner.
 */
package com.talrerel.calibration.pose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boofcv.alg.geo.PerspectiveOps;
import boofcv.alg.geo.WorldToCameraToPixel;
import boofcv.struct.calib.CameraPinholeRadial;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.detection.PoseResult;
import com.talrerel.geometry.Point3;
import com.talrerel.vision.errors.CalibrationException;

import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point3D_F64;
import georegression.struct.se.Se3_F64;

import org.junit.Test;

public class CameraPoseEstimatorTest {

    /**
     * The camera stands above (+y) and behind (-z) the origin, about 594 units from it.
     */
    private static final Point3 CAMERA = new Point3(80f, 450f, -380f);

    /** World to camera transform of a camera at CAMERA looking at the origin (image y down). */
    private static Se3_F64 knownCamera() {
        // Forward points from the camera at the origin: the normalised (-80, -450, 380).
        final Point3 forward = new Point3(-CAMERA.x, -CAMERA.y, -CAMERA.z).normalize();
        // right = forward x worldUp, with world up along +y; down = forward x right
        final Point3 right = new Point3(forward.y * 0f - forward.z * 1f, forward.z * 0f - forward.x * 0f,
                forward.x * 1f - forward.y * 0f).normalize();
        // down = forward x right completes the frame, and right x down = forward, so the rows form
        // a rotation with determinant +1. Since down works out to minus the part of world up
        // across forward, image y grows towards world -y.
        final Point3 down = new Point3(forward.y * right.z - forward.z * right.y, forward.z * right.x - forward.x * right.z,
                forward.x * right.y - forward.y * right.x).normalize();
        final Se3_F64 se = new Se3_F64();
        final Point3[] rows = {right, down, forward};
        // Each row of R is one camera axis in world coordinates, so R turns a world direction into
        // its camera x (right), y (down) and z (forward) parts.
        for (int r = 0; r < 3; r++) {
            se.getR().set(r, 0, rows[r].x);
            se.getR().set(r, 1, rows[r].y);
            se.getR().set(r, 2, rows[r].z);
        }
        // T = -R·C, so the camera centre itself maps to the camera origin.
        se.getT().set(-rows[0].dot(CAMERA), -rows[1].dot(CAMERA), -rows[2].dot(CAMERA));
        return se;
    }

    @Test
    public void poseFromProjectedCornersIsTheKnownCamera() {
        // The intrinsics are fx = fy = 800, no skew, principal point (320, 240) and a 640x480
        // image, the same values given to the estimator below.
        final CameraPinholeRadial intrinsic = new CameraPinholeRadial(800, 800, 0, 320, 240, 640, 480);
        final WorldToCameraToPixel toPixel = PerspectiveOps.createWorldToPixel(intrinsic, knownCamera());
        final Point3[] world = BlanksheetDetector.getInstance().worldCorners;
        final Point3[] image = new Point3[4];
        for (int i = 0; i < 4; i++) {
            final Point2D_F64 p = toPixel.transform(new Point3D_F64(world[i].x, world[i].y, world[i].z));
            image[i] = new Point3((float) p.x, (float) p.y);
        }
        // Vanishing point of the world verticals.
        final Point2D_F64 low = toPixel.transform(new Point3D_F64(0, -100000, 0));

        final CameraPoseEstimator pose = new CameraPoseEstimator();
        // The vertical vanishing point goes in as a Point3 built from two pixel values.
        final PoseEstimator estimator = new VerticalAlignmentEstimator(pose, new Point3((float) low.x, (float) low.y), 3, null);
        estimator.setFocalLength(800f, 800f);
        estimator.setImageSize(640, 480);
        estimator.estimate(image, world);

        final PoseResult result = estimator.getResult();
        // A 10-unit tolerance is about 1.7% of the camera's distance from the origin.
        assertTrue("camera at " + result.position, result.position.distanceTo(CAMERA) < 10f);
        final Point3 forward = new Point3(-CAMERA.x, -CAMERA.y, -CAMERA.z).normalize();
        // A dot product within 1e-3 of 1 keeps the view direction within about 2.6 degrees of the
        // direction to the origin.
        assertEquals(1f, result.viewDirection.dot(forward), 1e-3f);
        // Up is the negated image-down axis: it leans towards world +y.
        assertTrue(result.up.y > 0.5f);
        // The estimate projects the corners back where they were seen.
        final Point3 corner = estimator.project(world[2]);
        // The reprojected corner must land within 3 px of its synthetic pixel in both axes.
        assertEquals(image[2].x, corner.x, 3f);
        assertEquals(image[2].y, corner.y, 3f);
    }

    @Test(expected = CalibrationException.class)
    public void projectionBeforeAnEstimateFails() {
        // A freshly built estimator has never estimated a pose.
        new CameraPoseEstimator().project(new Point3(1f, 2f, 3f));
    }
}
