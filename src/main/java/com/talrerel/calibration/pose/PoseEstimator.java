/*
 * Base for pose estimators: holds the intrinsics (focal length, image size and a principal point
 * derived from it) that subclasses read through protected getters, declares estimate and
 * getResult, and gives no-op defaults for the other hooks.
 */
package com.talrerel.calibration.pose;

import com.talrerel.detection.PoseResult;
import com.talrerel.geometry.Point3;

public abstract class PoseEstimator {
   private final Point3 focalLength = new Point3();
   private final Point3 imageSize = new Point3();
   private final Point3 principalPoint = new Point3();

   public abstract void estimate(Point3[] cornersImage, Point3[] cornersWorld);

   public abstract PoseResult getResult();

   public void setConstraint(Point3 point) {
   }

   public void reset() {
   }

   public void setFocalLength(float x, float y) {
      this.focalLength.setXY(x, y);
   }

   protected Point3 getFocalLength() {
      return this.focalLength;
   }

   /**
    * Also puts the principal point at the image centre, so 640 by 480 gives (320, 240); this class
    * has no other way to set it.
    */
   public void setImageSize(int width, int height) {
      this.imageSize.setXY(width, height);
      this.principalPoint.setXY((float)width * 0.5F, (float)height * 0.5F);
   }

   protected Point3 getImageSize() {
      return this.imageSize;
   }

   protected Point3 getPrincipalPoint() {
      return this.principalPoint;
   }

   public void dispose() {
   }

   public Point3 project(Point3 point) {
      return null;
   }
}
