package com.talrerel.calibration.geometry;

import com.talrerel.geometry.Point3;

public final class PointNormalizer {
   /**
    * Moves every point away from the centroid of the points by the given distance.
    */
   public static void centerAndScale(Point3[] points, int scale) {
      float sumY = 0.0F;
      float sumX = 0.0F;

      for(Point3 point : points) {
         sumX += point.x;
         sumY += point.y;
      }

      float centerX = sumX / (float)points.length;
      float centerY = sumY / (float)points.length;

      // Each point moves scale units straight away from the centroid, so two opposite points end
      // up 2*scale farther apart.
      for(Point3 point : points) {
         Point3 direction = new Point3(point.x - centerX, point.y - centerY).normalize();
         point.x += direction.x * (float)scale;
         point.y += direction.y * (float)scale;
      }

   }
}
