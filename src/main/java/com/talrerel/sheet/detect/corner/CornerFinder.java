/*
 * Base for the corner strategies; subclasses fill four slots, return success, and poll cancelled
 * to abort.
 */
package com.talrerel.sheet.detect.corner;

import boofcv.struct.image.GrayU8;

import com.talrerel.geometry.Point3;

public abstract class CornerFinder
{
  public boolean cancelled = false;

  public abstract boolean findCorners(GrayU8 image, Point3[] corners);
}
