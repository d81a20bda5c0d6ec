/*
 * Puts quadrilateral corners into a consistent cyclic order in place: sortCorners sorts a copy of
 * them around the corners' centroid with AngularComparator, then writes four of them back, rotated
 * by one place when the first sorted edge is longer than the edge from the first to the fourth
 * corner.
 */
package com.talrerel.calibration.geometry;

import com.talrerel.geometry.Point3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class QuadrilateralOrdering {
   /**
    * Orders points by their angle around the origin.
    */
   private static final class AngularComparator implements Comparator {
      private Point3 origin;

      /**
       * Returns 1 when p1 sorts after p2 and never returns 0. Points at or right of the origin
       * follow those left of it, and within one side a negative cross product of the two offsets
       * puts p1 after p2.
       */
      @Override
      public final int compare(Object o1, Object o2) {
         Point3 p1 = (Point3)o1;
         Point3 p2 = (Point3)o2;
         boolean p1_greater = true;
         if(p1.x - this.origin.x >= 0.0F && p2.x - this.origin.x < 0.0F) {
            p1_greater = true;
         } else if(p1.x - this.origin.x < 0.0F && p2.x - this.origin.x >= 0.0F) {
            p1_greater = false;
         } else if(p1.x - this.origin.x == 0.0F && p2.x - this.origin.x == 0.0F) {
            if(p1.y - this.origin.y < 0.0F && p2.y - this.origin.y < 0.0F) {
               p1_greater = p2.y > p1.y;
            } else {
               p1_greater = p1.y > p2.y;
            }
         } else {
            // The int cast makes cross products below 1 in magnitude count as collinear.
            int det = (int)((p1.x - this.origin.x) * (p2.y - this.origin.y) - (p2.x - this.origin.x) * (p1.y - this.origin.y));
            if(det < 0) {
               p1_greater = true;
            } else if(det <= 0) {
               // Collinear tie-break, nearer first: offsets (2,0) and (4,0) give d1 4 and d2 16,
               // so p1 comes first.
               int d1 = (int)((p1.x - this.origin.x) * (p1.x - this.origin.x) + (p1.y - this.origin.y) * (p1.y - this.origin.y));
               int d2 = (int)((p2.x - this.origin.x) * (p2.x - this.origin.x) + (p2.y - this.origin.y) * (p2.y - this.origin.y));
               p1_greater = d1 > d2;
            } else {
               p1_greater = false;
            }
         }

         return p1_greater?1:-1;
      }

      public AngularComparator(Point3 origin) {
         this.origin = origin;
      }
   }

   private static Point3 centroid(Point3[] list) {
      float centerX = 0.0F;
      float centerY = 0.0F;

      for(int i = 0; i < list.length; ++i) {
         Point3 point = list[i];
         centerX += point.x;
         centerY += point.y;
      }

      centerX /= (float)list.length;
      centerY /= (float)list.length;
      return new Point3(centerX, centerY);
   }

   /**
    * Needs at least four corners, since indexes 0 to 3 are read from the sorted list and written
    * back; the same Point3 objects are placed in new slots.
    */
   public static void sortCorners(Point3[] corners) {
      ArrayList ordered = new ArrayList();

      for(Point3 c : corners) {
         ordered.add(c);
      }

      Point3 center = centroid(corners);
      Collections.sort(ordered, new QuadrilateralOrdering.AngularComparator(center));
      // Start the ordering so that the first edge is not longer than the last one
      if(((Point3)ordered.get(0)).distanceTo((Point3)ordered.get(1)) > ((Point3)ordered.get(0)).distanceTo((Point3)ordered.get(3))) {
         // Example: sorted A,B,C,D with |AB| 5 and |AD| 3 becomes D,A,B,C.
         corners[0] = (Point3)ordered.get(3);
         corners[1] = (Point3)ordered.get(0);
         corners[2] = (Point3)ordered.get(1);
         corners[3] = (Point3)ordered.get(2);
      } else {
         corners[0] = (Point3)ordered.get(0);
         corners[1] = (Point3)ordered.get(1);
         corners[2] = (Point3)ordered.get(2);
         corners[3] = (Point3)ordered.get(3);
      }

   }
}
