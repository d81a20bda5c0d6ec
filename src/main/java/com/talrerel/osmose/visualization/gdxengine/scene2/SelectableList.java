/*
 * Holds a list of Selectable entries; each has an enabled switch that starts true and a test of
 * whether it accepts a sorted set of scene nodes.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;

public final class SelectableList implements Disposable {
  public final Array<Selectable> entries = new Array<>();

  // <editor-fold desc="Disposable">
  @Override
  public final void dispose() {
    this.entries.clear();
  }
  // </editor-fold>

  public abstract static class Selectable implements Disposable {
    public boolean enabled = true;

    public void setEnabled(final boolean enabled) {
      this.enabled = enabled;
    }

    public abstract boolean accepts(SceneNodeRegistry.SortedNodes sortedNodes);
  }
}
