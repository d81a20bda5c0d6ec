package com.talrerel.calibration.pose;

import a.b.d.j;
import a.b.d.m;
import a.f.e.f_2;

import c.e.e.h;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.detection.PoseResult;
import com.talrerel.pose.solver.PoseSolver;
import com.talrerel.pose.solver.RansacPoseSolver;
import com.talrerel.vision.errors.CalibrationException;
import com.talrerel.geometry.Point3;

import java.util.ArrayList;
import java.util.List;

import org.ejml.b.i;
import org.ejml.ops.CommonOps;

public final class CameraPoseEstimator extends PoseEstimator {
   private i rotation;
   private h translation;
   private List<c.e.e.b_2> imagePoints;
   private List<c.e.e.e_2> worldPoints;
   private List<f_2> correspondences;
   private PoseResult result;
   private PoseSolver solver;
   private Point3 constraint;
   private a.f.a.c_2 camera;
   private c.e.f.b_2 solution;
   private double[] translationArray;
   private double[][] rotationMatrix;
   private m worldToPixel;

   public CameraPoseEstimator() {
      // Builds the lists and solver; without this, estimate would fail on null lists.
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
   }

   @Override
   public final void estimate(Point3[] cornersImage, Point3[] cornersWorld) {
      // Validation happens before any state changes, so bad input leaves the previous pose intact.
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
         // The camera is rebuilt on every call from the current intrinsics, with skew 0.
         this.camera = new a.f.a.c_2((double)focalLength.x, (double)focalLength.y, 0.0D, (double)principalPoint.x, (double)principalPoint.y, (int)imageSize.x, (int)imageSize.y);
         this.solver.setIntrinsic2(this.camera);
         this.imagePoints.clear();
         this.worldPoints.clear();

         for(int i = 0; i < cornersImage.length; ++i) {
            Point3 pi = cornersImage[i];
            // Each converted point passes through Point3, so its coordinates are cut to float
            // precision.
            a.f.c.i undistort = a.b.a.i.transformPoint(this.camera).undistort_F64(true, false);
            c.e.e.b_2 pu = new c.e.e.b_2();
            undistort.compute((double)pi.x, (double)pi.y, pu);
            Point3 r = new Point3((float)pu.a, (float)pu.b);
            this.imagePoints.add(new c.e.e.b_2(r.x, r.y));
            Point3 pr = cornersWorld[i];
            this.worldPoints.add(new c.e.e.e_2(pr.x, pr.y, pr.z));
         }

         this.correspondences.clear();

         // Pairs are formed by index, so cornersImage[k] must correspond to cornersWorld[k].
         for(int i = 0; i < this.imagePoints.size(); ++i) {
            c.e.e.b_2 pi1 = this.imagePoints.get(i);
            c.e.e.e_2 pr1 = this.worldPoints.get(i);
            this.correspondences.add(new f_2(pi1, pr1));
         }

         this.solution = this.solver.solve(this.correspondences);
         this.rotation = this.solution.c();
         if(this.constraint != null) {
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- Using up constraint: " + this.constraint);
            }

            // cos(pi) = -1 and sin(pi) is about 0, so this is diag(-1, -1, 1) up to rounding; (1,
            // 2, 3) maps to about (-1, -2, 3).
            org.ejml.e.b_2 rotationZPi = new org.ejml.e.b_2(3, Math.cos(3.141592653589793D), -Math.sin(3.141592653589793D), 0.0D, Math.sin(3.141592653589793D), Math.cos(3.141592653589793D), 0.0D, 0.0D, 0.0D, 1.0D);
            org.ejml.e.b_2 upWorldPoint = rotationZPi.a(new org.ejml.e.b_2(1, (double)this.constraint.x, (double)this.constraint.y, (double)this.constraint.z));
            c.e.f.b_2 poseSolution = this.solution.e();
            org.ejml.e.b_2 projectedUp = new org.ejml.e.b_2(poseSolution.b()).b().a(upWorldPoint);
            Point3 upProjectedPoint = new Point3((float)projectedUp.b(0), (float)projectedUp.b(1), (float)projectedUp.b(2));
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- Up constraint [ world ] = " + upProjectedPoint);
            }

            Point3 normalizedUp = new Point3((float)projectedUp.b(0), (float)projectedUp.b(1), (float)projectedUp.b(2));
            normalizedUp.normalize();
            float x = normalizedUp.x;
            // z takes the normalized y component and y takes the normalized z component.
            float z = normalizedUp.y;
            float y = normalizedUp.z;
            BlanksheetDetector.getInstance();
            // If z is 0, the ratio is infinite and the angle is ±pi/2; if y and z are both 0, it
            // is NaN.
            float thetaZ = -((float)Math.atan((double)(y / z)));
            float thetaX = (float)Math.atan((double)(x / z));
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- thetaX = " + thetaX);
               System.out.println("#--- thetaZ = " + thetaZ);
            }

            org.ejml.e.b_2 worldX = new org.ejml.e.b_2(this.rotation);
            // The entries place thetaX in the x–y plane, and those of newRZ place thetaZ in the
            // y–z plane.
            org.ejml.e.b_2 oldRX = new org.ejml.e.b_2(3, Math.cos((double)thetaX), -Math.sin((double)thetaX), 0.0D, Math.sin((double)thetaX), Math.cos((double)thetaX), 0.0D, 0.0D, 0.0D, 1.0D);
            org.ejml.e.b_2 oldRXRZ = oldRX.a(worldX);
            org.ejml.e.b_2 newRZ = new org.ejml.e.b_2(3, 1.0D, 0.0D, 0.0D, 0.0D, Math.cos((double)thetaZ), -Math.sin((double)thetaZ), 0.0D, Math.sin((double)thetaZ), Math.cos((double)thetaZ));
            oldRXRZ = newRZ.a(oldRXRZ);
            this.rotation = oldRXRZ.a();
         }

         this.rotationMatrix = new double[][]{{this.rotation.a(0, 0), this.rotation.a(0, 1), this.rotation.a(0, 2)}, {this.rotation.a(1, 0), this.rotation.a(1, 1), this.rotation.a(1, 2)}, {this.rotation.a(2, 0), this.rotation.a(2, 1), this.rotation.a(2, 2)}};
         this.translation = this.solution.d();
         this.translationArray = new double[]{this.translation.a, this.translation.b, this.translation.c};
         // Camera position in world coordinates: -R^T * t
         i inverseRotation = this.rotation.g();
         CommonOps.transpose(inverseRotation);
         CommonOps.changeSign(inverseRotation);
         i matrixt = new i(3, 1);
         matrixt.a(0, this.translation.c());
         matrixt.a(1, this.translation.d());
         matrixt.a(2, this.translation.e());
         i result = new i(3, 1);
         // For example, an identity rotation with translation (0, 0, 5) gives a position of (0, 0,
         // -5).
         CommonOps.mult(inverseRotation, matrixt, result);
         Point3 position = new Point3((float)result.b[0], (float)result.b[1], (float)result.b[2]);
         this.result.position.set(position);
         // The view direction is the third row of the rotation, and up is the negated second row.
         Point3 viewDirection = new Point3((float)this.rotation.a(2, 0), (float)this.rotation.a(2, 1), (float)this.rotation.a(2, 2));
         this.result.viewDirection.set(viewDirection);
         Point3 upVector = new Point3((float)(-this.rotation.a(1, 0)), (float)(-this.rotation.a(1, 1)), (float)(-this.rotation.a(1, 2)));
         this.result.up.set(upVector);
         // Assigned last, so project throws until an estimate has completed.
         this.worldToPixel = j.createWorldToPixel(this.camera, this.solution);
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
         c.e.e.b_2 pi = this.worldToPixel.transform(new c.e.e.e_2(x, y, z));
         // A null transform yields a NullPoint rather than null.
         return (Point3)(pi == null?new Point3.NullPoint():new Point3((float)pi.a, (float)pi.b));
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
