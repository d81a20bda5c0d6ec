package com.talrerel.sheet.detect.corner;

import a.f.f.l;

import com.talrerel.geometry.Point3;

public abstract class CornerFinder
{
  public boolean cancelled = false;

  /**
   * Fills the four corners and returns true on success. Returns false when nothing is found or
   * cancelled is set.
   */
  public abstract boolean findCorners(l image, Point3[] corners);
}
