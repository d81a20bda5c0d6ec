/*
 * Finds the sheet corners as crossings of straight lines that a polar Hough transform detects in
 * the mask. Every pair of lines is intersected, and the loops visit pairs in order i<j. Crossings
 * outside the mask are dropped, and near repeats are pruned before the count is checked. The
 * surviving points are copied into corners in the order the pairs were visited. Cancellation is
 * checked in each loop.
 */
package com.talrerel.sheet.detect.corner;

import boofcv.core.image.ConvertImage;
import boofcv.factory.feature.detect.line.ConfigHoughPolar;
import boofcv.factory.feature.detect.line.FactoryDetectLineAlgs;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.GrayU8;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.geometry.Point3;

import georegression.struct.line.LineParametric2D_F32;
import georegression.struct.line.LineSegment2D_F32;
import georegression.struct.point.Point2D_F32;

import java.util.ArrayList;
import java.util.List;

public final class HoughCornerFinder extends CornerFinder
{

  /**
   * Finds the corners with a Hough transform: detect lines, intersect them, and accept the result when exactly 4
   * distinct intersections lie inside the image.
   */
  @Override
  public boolean findCorners(GrayU8 paperMask, Point3[] corners)
  {
    // The line detector is configured for GrayF32 input, so the mask is converted first.
    GrayF32 paperMaskClone = ConvertImage.convert(paperMask.clone(), (GrayF32) null);
    List<LineParametric2D_F32> lines = FactoryDetectLineAlgs.houghPolar(new ConfigHoughPolar(2, 30, 2.0, Math.PI / 180, 25.0F, 4), GrayF32.class, GrayF32.class)
        .detect(paperMaskClone);
    if(BlanksheetDetector.getInstance().debug)
    {
    	BlanksheetDetector detection = BlanksheetDetector.getInstance();
    	Object[] lines_images = { paperMask, lines };
    	detection.clearCache("lines");
    }


    // at that point we have a list of lines in lines
    List<Point3> points = new ArrayList<Point3>();

    // compute intersections
    for(int i = 0; i < lines.size(); i++)
    {
      if(cancelled)
      {
        return false;
      }
      LineParametric2D_F32 lineRef = lines.get(i);
      for(int j = i + 1; j < lines.size(); j++)
      {
        if(cancelled)
        {
          return false;
        }
        LineParametric2D_F32 line = lines.get(j);
        Point3 newPoint = new Point3();
        // Each parametric line becomes two points, its origin and its origin plus its slope
        // vector, which is the form the two-point intersection formula needs.
        Point2D_F32 pn1 = new Point2D_F32(lineRef.getX(), lineRef.getY());
        Point2D_F32 pn2 = new Point2D_F32(lineRef.getX() + lineRef.getSlopeX(), lineRef.getY() + lineRef.getSlopeY());
        Point2D_F32 pm1 = new Point2D_F32(line.getX(), line.getY());
        Point2D_F32 pm2 = new Point2D_F32(line.getX() + line.getSlopeX(), line.getY() + line.getSlopeY());
        LineSegment2D_F32 gn = new LineSegment2D_F32(pn1, pn2);
        LineSegment2D_F32 gm = new LineSegment2D_F32(pm1, pm2);
        Point2D_F32 a = gn.getA();
        Point2D_F32 b = gn.getB();
        Point2D_F32 c = gm.getA();
        Point2D_F32 d = gm.getB();
        // intersection of the two lines
        float interX = ((a.x * b.y - a.y * b.x) * (c.x - d.x) - (c.x * d.y - c.y * d.x) * (a.x - b.x))
            / ((a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x));
        // Both coordinates share the denominator, the cross product of the two directions; with
        // a=(0,0), b=(1,0), c=(5,-1), d=(5,0) it is 1, and the formula gives (5,0).
        float interY = ((a.x * b.y - a.y * b.x) * (c.y - d.y) - (c.x * d.y - c.y * d.x) * (a.y - b.y))
            / ((a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x));
        Point2D_F32 inter = new Point2D_F32(interX, interY);
        newPoint.setXY(inter.x, inter.y);
        // Check Point in bounds
        boolean isOutside = inter.x < 0 || inter.x > paperMask.getWidth() || inter.y < 0 || inter.y > paperMask.getHeight();
        if(!isOutside)
          points.add(new Point3(newPoint.x, newPoint.y));
      }
    }

    // find near duplicates
    List<Point3> duplicates = new ArrayList<Point3>();
    for(int i = 0; i < points.size(); i++)
    {
      if(cancelled)
      {
        return false;
      }
      Point3 checkedPoint = points.get(i);
      for(int j = i + 1; j < points.size(); j++)
      {
        if(cancelled)
        {
          return false;
        }
        Point3 otherPoint = points.get(j);
        float distance = checkedPoint.distanceTo(otherPoint);
        // Each later point whose distanceTo an earlier point is under 10 is queued for removal, so
        // clusters from near-concurrent lines shrink to their first member.
        if(distance < 10)
        {
          duplicates.add(otherPoint);
        }
      }
    }

    // remove the near duplicates
    for(Point3 p : duplicates)
      points.remove(p);

    // Any count other than four leaves corners untouched; the four points are not reordered around
    // the quadrilateral.
    if(points.size() == 4)
    {
      for (int i = 0; i < 4; i++)
      {
        corners[i] = points.get(i);
      }
      return true;
    }
    return false;

  }

}
