package com.talrerel.osmose.visualization.gdxengine.toolbar;

/**
 * OffsetToolbar calls the four direction methods only for first-pointer touches.
 */
public interface ToolbarListener {

  void reset();
  /** On increase button down */
  boolean onUp(int pointer);

  void commit();
  /** On decrease button down */
  boolean onDown(int pointer);
  /** On left button down */
  boolean onLeft(int pointer);
  /** On right button down */
  boolean onRight(int pointer);
}
