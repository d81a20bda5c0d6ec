/*
 * Finds a four-sided polygon in the mask with BoofCV's binary polygon detector and copies its
 * vertices into corners.
 */
package com.talrerel.sheet.detect.corner;

import boofcv.alg.filter.binary.GThresholdImageOps;
import boofcv.alg.filter.binary.ThresholdImageOps;
import boofcv.alg.shapes.polygon.BinaryPolygonDetector;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.factory.shape.FactoryShapeDetector;
import boofcv.struct.image.GrayU8;

import com.talrerel.geometry.Point3;

import georegression.struct.point.Point2D_F64;
import georegression.struct.shapes.Polygon2D_F64;

import org.ddogleg.struct.FastQueue;

public final class PolygonCornerFinder extends CornerFinder
{
  @Override
  public boolean findCorners(GrayU8 input, Point3[] corners)
  {


    // Otsu picks a split between the mask's levels; down=true then marks pixels at or below it.
    int threshold = GThresholdImageOps.computeOtsu(input, 0, 255);

    GrayU8 binary = new GrayU8(input.getWidth(), input.getHeight());
    ThresholdImageOps.threshold(input, binary, threshold, true);

    // Minimum and maximum side counts are both 4, so only quadrilaterals are reported.
    BinaryPolygonDetector<GrayU8> quadDetector = FactoryShapeDetector.polygon(new ConfigPolygonDetector(4, 4), GrayU8.class);
    quadDetector.process(input, binary);
    FastQueue<Polygon2D_F64> found = quadDetector.getFoundPolygons();

    // Cancellation is checked only after detection has fully run.
    if(found.size > 0)
    {
      if(cancelled)
      {
        return false;
      }
      // When several quadrilaterals are found only the last is used, with the detector's vertex
      // order.
      Polygon2D_F64 rectangle = found.removeTail();
      Point2D_F64[] points = rectangle.vertexes.data;
      for(int i = 0; i < 4; i++)
      {
        Point2D_F64 point = points[i];
        corners[i] = new Point3((float) point.x, (float) point.y);
      }
      return true;
    }
    return false;
  }

}
