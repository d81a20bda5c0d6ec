package com.talrerel.calibration.pose;

import com.talrerel.geometry.Point3;

/**
 * What the pose of a photo is estimated from: the camera, the device sensors and, when found, a
 * vanishing point; pose is the estimator in use, basePose the plain estimator it starts from.
 */
public final class PoseEstimation {
   public PoseEstimator basePose = new CameraPoseEstimator();
   public PoseEstimator pose = this.basePose;
   public CameraParameters cameraParameters = new CameraParameters();
   public Point3 gravity;
   public Point3 deviceOrientation;
   // The gravity vector, when the device gives one, constrains the camera's up direction.
   public boolean forceGravity = true;
   public Point3 vanishingPoint;
   public int searchWindow;
   public Point3[] vanishingCorners;
}
