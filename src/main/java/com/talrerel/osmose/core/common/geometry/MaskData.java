package com.talrerel.osmose.core.common.geometry;

/**
 * A mask drawn in the mask editor: the path of its image file and its polylines as a string.
 */
public final class MaskData {
  public final String image;
  public final String string;

  public MaskData(final String image, final String string) {
    this.image = image;
    this.string = string;
  }
}
