package com.talrerel.osmose.visualization.gdxengine.scene;

/** Allows {@link StageController stage controllers} to set up an {@link ImageOverlay overlay}. */
interface ShapeSource {
  /**
   * Allows {@link StageController stage controllers} to set up an {@link ImageOverlay overlay}.
   *
   * @return The {@link ImageOverlay overlay}.
   */
  ImageOverlay getShape();
}
