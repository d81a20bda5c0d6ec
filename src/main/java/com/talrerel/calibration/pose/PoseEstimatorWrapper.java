/*
 * Forwards the pose work of an estimator to a wrapped child, so a subclass overrides only the
 * steps it changes. Reset, focal length and image size go to both this object and the child;
 * dispose goes to the child alone.
 */
package com.talrerel.calibration.pose;

import com.talrerel.detection.PoseResult;
import com.talrerel.geometry.Point3;

/**
 * A pose estimator built on another one: the result, projection, intrinsics and constraint are
 * those of the child.
 */
public abstract class PoseEstimatorWrapper extends PoseEstimator {
   /**
    * Every forwarding call goes through this field, so a null child ends any of them with a
    * NullPointerException.
    */
   protected PoseEstimator childEstimator;

   protected PoseEstimatorWrapper(PoseEstimator childEstimator) {
      this.childEstimator = childEstimator;
   }

   @Override
   public PoseResult getResult() {
      return this.childEstimator.getResult();
   }

   @Override
   public Point3 project(Point3 point) {
      return this.childEstimator.project(point);
   }

   @Override
   public void setConstraint(Point3 point) {
      this.childEstimator.setConstraint(point);
   }

   @Override
   public void reset() {
      super.reset();
      this.childEstimator.reset();
   }

   /**
    * Both levels take the new intrinsics, so the wrapper's own values and the child's stay equal.
    */
   @Override
   public void setFocalLength(float x, float y) {
      super.setFocalLength(x, y);
      this.childEstimator.setFocalLength(x, y);
   }

   @Override
   public void setImageSize(int width, int height) {
      super.setImageSize(width, height);
      this.childEstimator.setImageSize(width, height);
   }

   @Override
   public void dispose() {
      this.childEstimator.dispose();
   }
}
