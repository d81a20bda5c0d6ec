package com.talrerel.sheet.detect.corner;

import a.b.c.a.d_2;
import a.b.c.a.f_2;
import a.d.f.e_2;
import a.f.f.l;

import com.talrerel.geometry.Point3;

import c.e.e.b_2;
import c.e.g.c_2;

public final class PolygonCornerFinder extends CornerFinder
{
  @Override
  public boolean findCorners(l input, Point3[] corners)
  {


    // The Otsu threshold is computed over the value range 0..255.
    int threshold = d_2.computeOtsu(input, 0, 255);

    l binary = new l(input.getWidth(), input.getHeight());
    f_2.threshold(input, binary, threshold, true);

    a.b.g.d.a_2 quadDetector = e_2.polygon(new a.d.f.b_2(4, 4), l.class);
    quadDetector.process(input, binary);
    org.b.f.a_2 found = quadDetector.getFoundPolygons();

    if(found.size > 0)
    {
      if(cancelled)
      {
        return false;
      }
      // Only the last polygon found is used, and its first four vertices become the corners in
      // stored order.
      c_2 rectangle = (c_2) found.removeTail();
      b_2[] points = rectangle.a.data;
      for(int i = 0; i < 4; i++)
      {
        b_2 point = points[i];
        corners[i] = new Point3((float) point.a, (float) point.b);
      }
      return true;
    }
    return false;
  }

}
