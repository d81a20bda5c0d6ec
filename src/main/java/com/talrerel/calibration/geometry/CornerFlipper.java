package com.talrerel.calibration.geometry;

import com.talrerel.geometry.Point3;

public final class CornerFlipper {
   /**
    * Reverses the order of the corners in place: the first and last swap, then the middle two, so
    * the direction from the first to the last corner turns round.
    */
   public static void flip(Point3[] corners) {
      for(int i = 0, j = corners.length - 1; i < j; ++i, --j) {
         Point3 swap = corners[i];
         corners[i] = corners[j];
         corners[j] = swap;
      }
   }
}
