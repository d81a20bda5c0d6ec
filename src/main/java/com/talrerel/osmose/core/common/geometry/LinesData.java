package com.talrerel.osmose.core.common.geometry;

/**
 * The lines drawn in the line editor, as the string stored on a capture.
 */
public final class LinesData {
  public final String lines;

  public LinesData(final String lines) {
    this.lines = lines;
  }
}
