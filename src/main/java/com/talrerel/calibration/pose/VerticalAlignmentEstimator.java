/*
 * Wraps another estimator and corrects one image corner before the final estimate, so that
 * projected world verticals line up with the lines from a vanishing point through the image
 * corners. For each of the four corners it tries every integer offset in a square window,
 * re-estimating with the child and scoring the alignment each time. Only the corner with the
 * lowest best score is replaced, then the child estimates once more from the corrected corners.
 */
package com.talrerel.calibration.pose;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.geometry.Point3;

public final class VerticalAlignmentEstimator extends PoseEstimatorWrapper {
   private final Point3 vanishingPoint;
   private final int searchWindow;
   private Point3[] correctedCorners;

   /**
    * A non-null correctedCorners array is written in place, so the caller sees the corrected
    * corners; null makes estimate allocate one.
    */
   public VerticalAlignmentEstimator(PoseEstimator childEstimator, Point3 vp, int searchWindow, Point3[] correctedCorners) {
      super(childEstimator);
      this.vanishingPoint = vp;
      this.searchWindow = searchWindow;
      this.correctedCorners = correctedCorners;
   }

   @Override
   public final void estimate(Point3[] cornersImage, Point3[] cornersWorld) {
      Point3[] corners = cornersImage;
      Point3[] corrected = new Point3[4];
      float[] norms = new float[4];
      Point3 vp = this.vanishingPoint;
      // Direction from the vanishing point to each original corner, the target for that corner's
      // projected vertical.
      Point3[] verticals = new Point3[]{(new Point3(corners[0])).subtract(vp).normalize(), (new Point3(corners[1])).subtract(vp).normalize(), (new Point3(corners[2])).subtract(vp).normalize(), (new Point3(corners[3])).subtract(vp).normalize()};
      if(BlanksheetDetector.getInstance().debug) {
         BlanksheetDetector detector = BlanksheetDetector.getInstance();
         (new Object[1])[0] = verticals;
         detector.clearCache("verticals");
         System.out.println("#--- " + this.getClass().getSimpleName() + ": VP = " + vp.toString());
      }

      Point3[] sums = new Point3[]{new Point3(), new Point3(), new Point3(), new Point3()};

      for(int i = 0; i < 4; ++i) {
         Point3[] alt = new Point3[4];
         // A fresh copy per corner keeps the other three at their original positions while corner
         // i moves.
         System.arraycopy(corners, 0, alt, 0, 4);
         Point3 originalPoint = new Point3(alt[i]);
         Point3 bestPoint = null;
         float bestNorm = 999999.0F;
         // Integer halving: searchWindow 5 gives offsets -2 to 2, 25 child estimates per corner
         // and 101 in all; 0 or 1 tries only the original point.
         int window = this.searchWindow / 2;

         for(int dx = -window; dx <= window; ++dx) {
            for(int dy = -window; dy <= window; ++dy) {
               alt[i] = new Point3(originalPoint.x + (float)dx, originalPoint.y + (float)dy);
               this.childEstimator.estimate(alt, cornersWorld);
               float sum = 0.0F;

               for(int j = 0; j < 4; ++j) {
                  Point3 wp = cornersWorld[j];
                  Point3 p1 = this.childEstimator.project(wp);
                  // Projecting a world corner and the point one unit above it along world y gives
                  // the image direction of that corner's vertical.
                  Point3 p2 = this.childEstimator.project(new Point3(wp.x, wp.y + 1.0F, wp.z));
                  Point3 v1 = new Point3(p2.x - p1.x, p2.y - p1.y);
                  v1.normalize();
                  Point3 v2 = verticals[j];
                  if(j == i) {
                     // The moved corner is scored against the direction of the current
                     // candidate; verticals[i] keeps the original direction.
                     v2 = (new Point3(alt[i])).subtract(vp).normalize();
                  }

                  if(v2 == null) {
                     throw new NullPointerException("VerticalAlignementPenalty: v2 must not be null");
                  }

                  // Gaussian penalty on how far the squared cosine is from 1; opposite directions get the maximum
                  float e = v1.dot(v2);
                  float penalty;
                  if(e < 0.0F) {
                     penalty = 1.0F;
                  } else {
                     // e = 1 scores 0, while e = 0.99 gives (e²−1)² ≈ 0.000396, exp(−1.98) ≈ 0.14
                     // and a penalty of about 0.86, so only near-parallel directions score low.
                     penalty = (float)(1.0D - Math.exp(-Math.pow((double)(e * e - 1.0F), 2.0D) / (2.0D * Math.pow(0.009999999776482582D, 2.0D))));
                  }

                  sum += penalty * penalty;
                  Point3 weighted = new Point3(alt[i]);
                  float weight = 1.0F / (1.0E-8F + sum);
                  if(weight == 0.0F) {
                     throw new IllegalArgumentException("Point.div(): Division by zero");
                  }

                  weighted.x /= weight;
                  weighted.y /= weight;
                  weighted.z /= weight;
                  sums[i].x += weighted.x;
                  sums[i].y += weighted.y;
                  sums[i].y += weighted.z;
               }

               // Strict comparison keeps the earliest candidate on ties, scanning dx outer and dy
               // inner; each finite score is at most 4, below the start value 999999.
               if(sum < bestNorm) {
                  bestNorm = sum;
                  bestPoint = alt[i];
               }
            }
         }

         corrected[i] = bestPoint;
         norms[i] = bestNorm;
      }

      int index = 0;
      float bestNorm = 999999.0F;
      float avgNorm = 999999.0F;

      int i;
      // Picks the corner whose best score is lowest, the lowest index on ties; the other three
      // keep their original positions.
      for(i = 0; i < 4; ++i) {
         avgNorm = norms[i];
         if(avgNorm < bestNorm) {
            bestNorm = avgNorm;
            index = i;
         }
      }

      if(this.correctedCorners == null) {
         this.correctedCorners = new Point3[4];
      }

      for(i = 0; i < 4; ++i) {
         Point3 point = corners[i];
         if(i == index) {
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- CameraPoseEstimation: " + point.toString());
            }

            point = corrected[i];
            if(BlanksheetDetector.getInstance().debug) {
               System.out.println("#--- CameraPoseEstimation: corrected to " + point.toString());
            }
         }

         this.correctedCorners[i] = point;
      }

      this.childEstimator.estimate(this.correctedCorners, cornersWorld);
   }

   @Override
   public final void dispose() {
      // Dropping the array makes the next estimate allocate a new one instead of writing into the
      // caller's.
      super.dispose();
      this.correctedCorners = null;
   }
}
