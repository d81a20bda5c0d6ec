/*
 * Contract for a panel shown at a screen point, hidden, or redisplayed.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

public interface ToolbarView {
  void hide();

  void show(int x, int y);

  void refresh();
}
