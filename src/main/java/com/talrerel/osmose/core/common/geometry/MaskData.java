package com.talrerel.osmose.core.common.geometry;

/**
 * A mask drawn in the mask editor: the path of its image file and its polylines as a string.
 */
public final class MaskData {
  public final String image;
  public final String polylines;

  public MaskData(final String image, final String polylines) {
    this.image = image;
    this.polylines = polylines;
  }
}
