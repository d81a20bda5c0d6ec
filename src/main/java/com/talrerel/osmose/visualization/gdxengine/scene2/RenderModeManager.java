/*
 * Holds the current render mode in controller along with a list of RenderModeListener objects.
 * addListener skips null listeners and ones already in the list, and dispose empties the list.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;

public final class RenderModeManager implements Disposable {

  public RenderMode controller;
  public final ArrayList<RenderModeListener> listeners;

  public RenderModeManager(final RenderMode initial) {
    this.controller = initial;
    this.listeners = new ArrayList<>();
  }

  public final void addListener(final RenderModeListener listener) {
    if (listener != null) {
      // contains compares with equals, so a listener equal to one already registered is skipped.
      // The check scans the whole list.
      if (!this.listeners.contains(listener)) {
        this.listeners.add(listener);
      }
    }
  }

  /**
   * Each mode carries a flag read by is2DEditor. Only EDITOR, LINE_EDITOR and WHITE_PAGE_EDITOR
   * set it; Y_UP_EDITION does not.
   */
  public enum RenderMode {
    RENDER_MODE_VIEWER(false),
    RENDER_MODE_AR(false),
    RENDER_MODE_FREEZE(false),
    RENDER_MODE_WHITE_PAGE_VIEWER(false),
    RENDER_MODE_EDITOR(true),
    RENDER_MODE_LINE_EDITOR(true),
    RENDER_MODE_WHITE_PAGE_EDITOR(true),
    RENDER_MODE_Y_UP_EDITION(false),
    ;

    private final boolean is2DEditor;

    RenderMode(final boolean is2DEditor) {
      this.is2DEditor = is2DEditor;
    }

    public final boolean is2DEditor() {
      return this.is2DEditor;
    }
  }

  @Override
  public void dispose() {
    this.listeners.clear();
  }
}
