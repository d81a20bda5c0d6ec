/*
 * Estimates a camera pose from matched image and world corners with BoofCV. estimate builds a
 * pinhole camera from the intrinsics held by PoseEstimator, undistorts each image corner, pairs it
 * with its world corner and solves with a RANSAC pose solver. An optional up constraint then turns
 * the solved rotation before position, view direction and up vector are written into the shared
 * PoseResult. estimate also builds the world-to-pixel transform that project needs, and because
 * dispose nulls the point lists, reset must run before estimate is called again.
 */
package com.talrerel.calibration.pose;

import boofcv.alg.distort.LensDistortionOps;
import boofcv.alg.geo.PerspectiveOps;
import boofcv.alg.geo.WorldToCameraToPixel;
import boofcv.struct.calib.CameraPinholeRadial;
import boofcv.struct.distort.Point2Transform2_F64;
import boofcv.struct.geo.Point2D3D;

import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point3D_F64;
import georegression.struct.point.Vector3D_F64;
import georegression.struct.se.Se3_F64;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.detection.PoseResult;
import com.talrerel.pose.solver.PoseSolver;
import com.talrerel.pose.solver.RansacPoseSolver;
import com.talrerel.vision.errors.CalibrationException;
import com.talrerel.geometry.Point3;

import java.util.ArrayList;
import java.util.List;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;
import org.ejml.simple.SimpleMatrix;

public final class CameraPoseEstimator extends PoseEstimator {
   private DenseMatrix64F rotation;
   private Vector3D_F64 translation;
   private List<Point2D_F64> imagePoints;
   private List<Point3D_F64> worldPoints;
   private List<Point2D3D> correspondences;
   private PoseResult result;
   private PoseSolver solver;
   private Point3 constraint;
   private CameraPinholeRadial camera;
   /**
    * Solver output kept as solved; the translation and the world-to-pixel transform come from it,
    * so project uses the unadjusted rotation even when a constraint changes the reported one.
    */
   private Se3_F64 solution;
   /**
    * Translation as x, y, z and, in rotationMatrix, a row-major copy of the final rotation; both
    * are refilled by each estimate.
    */
   private double[] translationArray;
   private double[][] rotationMatrix;
   private WorldToCameraToPixel worldToPixel;

   public CameraPoseEstimator() {
      this.reset();
   }

   @Override
   public final void reset() {
      super.reset();
      this.imagePoints = new ArrayList<>();
      this.worldPoints = new ArrayList<>();
      this.correspondences = new ArrayList<>();
      this.result = new PoseResult();
      this.solver = new RansacPoseSolver();
      this.constraint = null;
      this.translationArray = null;
      this.rotationMatrix = null;
      this.worldToPixel = null;
   }

   @Override
   public final void estimate(Point3[] cornersImage, Point3[] cornersWorld) {
      if(cornersImage.length != cornersWorld.length) {
         throw new IllegalArgumentException("calibrate : the lists of point must have the same size");
      } else {
         for(Point3 point : cornersImage) {
            if(point == null) {
               throw new NullPointerException("estimateCameraPose: cornersImage points must not be null !");
            }
         }

         for(Point3 point : cornersWorld) {
            if(point == null) {
               throw new NullPointerException("estimateCameraPose: cornersWorld points must not be null !");
            }
         }

         Point3 focalLength = this.getFocalLength();
         Point3 imageSize = this.getImageSize();
         Point3 principalPoint = this.getPrincipalPoint();
         // Focal lengths, zero skew, principal point and image size from the base class; the
         // principal point is the image centre set by setImageSize.
         this.camera = new CameraPinholeRadial((double)focalLength.x, (double)focalLength.y, 0.0D, (double)principalPoint.x, (double)principalPoint.y, (int)imageSize.x, (int)imageSize.y);
         this.solver.setIntrinsic(this.camera);
         this.imagePoints.clear();
         this.worldPoints.clear();

         for(int i = 0; i < cornersImage.length; ++i) {
            Point3 pi = cornersImage[i];
            // undistort_F64(true, false) takes pixel input and gives normalized image coordinates.
            Point2Transform2_F64 undistort = LensDistortionOps.transformPoint(this.camera).undistort_F64(true, false);
            Point2D_F64 pu = new Point2D_F64();
            undistort.compute((double)pi.x, (double)pi.y, pu);
            Point3 r = new Point3((float)pu.x, (float)pu.y);
            this.imagePoints.add(new Point2D_F64(r.x, r.y));
            Point3 pr = cornersWorld[i];
            this.worldPoints.add(new Point3D_F64(pr.x, pr.y, pr.z));
         }

         this.correspondences.clear();

         for(int i = 0; i < this.imagePoints.size(); ++i) {
            Point2D_F64 imagePoint = this.imagePoints.get(i);
            Point3D_F64 worldPoint = this.worldPoints.get(i);
            this.correspondences.add(new Point2D3D(imagePoint, worldPoint));
         }

         this.solution = this.solver.solve(this.correspondences);
         this.rotation = this.solution.getR();
         // The constraint point is turned by π about z, which negates x and y up to rounding, then
         // taken into the camera frame with the transposed solved rotation and normalized; two
         // angles from it turn this.rotation.
         if(this.constraint != null) {
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- Using up constraint: " + this.constraint);
            }

            SimpleMatrix rotationZPi = new SimpleMatrix(3, 3, true, Math.cos(3.141592653589793D), -Math.sin(3.141592653589793D), 0.0D, Math.sin(3.141592653589793D), Math.cos(3.141592653589793D), 0.0D, 0.0D, 0.0D, 1.0D);
            SimpleMatrix upWorldPoint = rotationZPi.mult(new SimpleMatrix(3, 1, true, (double)this.constraint.x, (double)this.constraint.y, (double)this.constraint.z));
            Se3_F64 poseSolution = this.solution.copy();
            SimpleMatrix projectedUp = new SimpleMatrix(poseSolution.getR()).transpose().mult(upWorldPoint);
            Point3 upProjectedPoint = new Point3((float)projectedUp.get(0), (float)projectedUp.get(1), (float)projectedUp.get(2));
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- Up constraint [ world ] = " + upProjectedPoint);
            }

            Point3 normalizedUp = new Point3((float)projectedUp.get(0), (float)projectedUp.get(1), (float)projectedUp.get(2));
            normalizedUp.normalize();
            float x = normalizedUp.x;
            float z = normalizedUp.y;
            float y = normalizedUp.z;
            BlanksheetDetector.getInstance();
            // With the normalized up u, thetaZ is -atan(u.z/u.y) and thetaX is atan(u.x/u.y); u =
            // (0,1,0) gives both 0 and leaves the rotation unchanged, while u.y = 0 gives infinity
            // or NaN.
            float thetaZ = -((float)Math.atan((double)(y / z)));
            float thetaX = (float)Math.atan((double)(x / z));
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- thetaX = " + thetaX);
               System.out.println("#--- thetaZ = " + thetaZ);
            }

            SimpleMatrix worldX = new SimpleMatrix(this.rotation);
            // oldRX is a rotation about the z axis by thetaX and newRZ a rotation about the x axis
            // by thetaZ; the final rotation is newRZ · oldRX · R.
            SimpleMatrix oldRX = new SimpleMatrix(3, 3, true, Math.cos((double)thetaX), -Math.sin((double)thetaX), 0.0D, Math.sin((double)thetaX), Math.cos((double)thetaX), 0.0D, 0.0D, 0.0D, 1.0D);
            SimpleMatrix oldRXRZ = oldRX.mult(worldX);
            SimpleMatrix newRZ = new SimpleMatrix(3, 3, true, 1.0D, 0.0D, 0.0D, 0.0D, Math.cos((double)thetaZ), -Math.sin((double)thetaZ), 0.0D, Math.sin((double)thetaZ), Math.cos((double)thetaZ));
            oldRXRZ = newRZ.mult(oldRXRZ);
            this.rotation = oldRXRZ.getMatrix();
         }

         this.rotationMatrix = new double[][]{{this.rotation.get(0, 0), this.rotation.get(0, 1), this.rotation.get(0, 2)}, {this.rotation.get(1, 0), this.rotation.get(1, 1), this.rotation.get(1, 2)}, {this.rotation.get(2, 0), this.rotation.get(2, 1), this.rotation.get(2, 2)}};
         this.translation = this.solution.getT();
         this.translationArray = new double[]{this.translation.x, this.translation.y, this.translation.z};
         // Camera position in world coordinates: -R^T * t
         DenseMatrix64F inverseRotation = this.rotation.copy();
         // The copy keeps this.rotation intact for the view and up vectors read below, since
         // transpose and changeSign work in place.
         CommonOps.transpose(inverseRotation);
         CommonOps.changeSign(inverseRotation);
         DenseMatrix64F matrixt = new DenseMatrix64F(3, 1);
         matrixt.set(0, this.translation.getX());
         matrixt.set(1, this.translation.getY());
         matrixt.set(2, this.translation.getZ());
         DenseMatrix64F result = new DenseMatrix64F(3, 1);
         CommonOps.mult(inverseRotation, matrixt, result);
         Point3 position = new Point3((float)result.data[0], (float)result.data[1], (float)result.data[2]);
         this.result.position.set(position);
         // Rows of a world-to-camera rotation are the camera axes in world coordinates: row 2 is
         // the optical axis, and row 1 negated gives up because the camera's y axis points down
         // the image.
         Point3 viewDirection = new Point3((float)this.rotation.get(2, 0), (float)this.rotation.get(2, 1), (float)this.rotation.get(2, 2));
         this.result.viewDirection.set(viewDirection);
         Point3 upVector = new Point3((float)(-this.rotation.get(1, 0)), (float)(-this.rotation.get(1, 1)), (float)(-this.rotation.get(1, 2)));
         this.result.up.set(upVector);
         this.worldToPixel = PerspectiveOps.createWorldToPixel(this.camera, this.solution);
      }
   }

   @Override
   public final Point3 project(Point3 point) {
      float x = point.x;
      float y = point.y;
      float z = point.z;
      if(this.worldToPixel == null) {
         throw new CalibrationException();
      } else {
         Point2D_F64 pi = this.worldToPixel.transform(new Point3D_F64(x, y, z));
         return pi == null?new Point3.NullPoint():new Point3((float)pi.x, (float)pi.y);
      }
   }

   @Override
   public final void setConstraint(Point3 point) {
      if(BlanksheetDetector.getInstance().debug) {
         System.out.println("#--- Setting up constraint : " + point.toString());
      }

      this.constraint = point;
   }

   @Override
   public final void dispose() {
      this.solution = null;
      this.camera = null;
      if(this.imagePoints != null) {
         this.imagePoints.clear();
      }

      this.imagePoints = null;
      if(this.worldPoints != null) {
         this.worldPoints.clear();
      }

      this.worldPoints = null;
      if(this.correspondences != null) {
         this.correspondences.clear();
      }

      this.correspondences = null;
      this.worldToPixel = null;
      this.rotationMatrix = null;
      this.translationArray = null;
      this.translation = null;
   }

   @Override
   public final PoseResult getResult() {
      return this.result;
   }
}
