package com.talrerel.calibration.pose;

import com.talrerel.geometry.Point3;

/**
 * The camera behind a photo: focal length and sensor size (same unit), largest resolution of the
 * camera and size of the loaded image, in pixels.
 */
public final class CameraParameters {
   public final Point3 focalLength = new Point3();
   public final Point3 sensorSize = new Point3();
   public final Point3 maxResolution = new Point3();
   public final Point3 imageSize = new Point3();

   @Override
   public String toString() {
      return "[focal=" + this.focalLength + ", sensor=" + this.sensorSize + ", maxResolution="
            + this.maxResolution + ", image=" + this.imageSize + "]";
   }
}
