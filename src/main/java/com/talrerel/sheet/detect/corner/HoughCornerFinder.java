package com.talrerel.sheet.detect.corner;

import a.f.f.b_2;
import a.f.f.l;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.geometry.Point3;

import c.e.c.g;
import c.e.e.a_2;

import java.util.ArrayList;
import java.util.List;

public final class HoughCornerFinder extends CornerFinder
{

  /**
   * Finds the corners with a Hough transform: detect lines, intersect them, and accept the result when exactly 4
   * distinct intersections lie inside the image.
   */
  @Override
  public boolean findCorners(l paperMask, Point3[] corners)
  {
    // The detector takes the float image type, so the byte mask is converted.
    b_2 paperMaskClone = a.c.a.a_2.convert(paperMask.clone(), (b_2) null);
    List<c.e.c.b_2> lines = a.d.b.a.b.d_2.houghPolar(new a.d.b.a.b.c_2(2, 30, 2.0, Math.PI / 180, 25.0F, 4), b_2.class, b_2.class)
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
      c.e.c.b_2 lineRef = lines.get(i);
      for(int j = i + 1; j < lines.size(); j++)
      {
        if(cancelled)
        {
          return false;
        }
        c.e.c.b_2 line = lines.get(j);
        Point3 newPoint = new Point3();
        a_2 pn1 = new a_2(lineRef.c(), lineRef.d());
        a_2 pn2 = new a_2(lineRef.c() + lineRef.a(), lineRef.d() + lineRef.b());
        a_2 pm1 = new a_2(line.c(), line.d());
        a_2 pm2 = new a_2(line.c() + line.a(), line.d() + line.b());
        g gn = new g(pn1, pn2);
        g gm = new g(pm1, pm2);
        a_2 a = gn.a();
        a_2 b = gn.b();
        a_2 c = gm.a();
        a_2 d = gm.b();
        // intersection of the two lines
        float interX = ((a.x * b.y - a.y * b.x) * (c.x - d.x) - (c.x * d.y - c.y * d.x) * (a.x - b.x))
            / ((a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x));
        float interY = ((a.x * b.y - a.y * b.x) * (c.y - d.y) - (c.x * d.y - c.y * d.x) * (a.y - b.y))
            / ((a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x));
        a_2 inter = new a_2(interX, interY);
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
        // Every later point within 10 pixels of an earlier one is marked, so only the first of
        // each close pair survives.
        if(distance < 10)
        {
          duplicates.add(otherPoint);
        }
      }
    }

    // remove the near duplicates
    for(Point3 p : duplicates)
      points.remove(p);

    // Success requires exactly four points after removal. They are stored in list order without
    // sorting.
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
