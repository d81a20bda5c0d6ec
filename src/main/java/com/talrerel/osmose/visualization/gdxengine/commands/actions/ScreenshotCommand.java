/*
 * Installs a new InfoPanelOverlay, built from the callback, on the screen's selection tool and
 * marks the tool dirty; not undoable.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.objects.InfoPanelOverlay;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;
import com.talrerel.osmose.visualization.gdxengine.geometry.OverlayRenderer;

/**
 * <b>CmdScreenshot</b>.
 *
 */
public final class ScreenshotCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public ScreenshotCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdScreenshot";
    undoable = false;
  }

  @Override protected final void run() {
    final OverlayRenderer manager = context.selectionTool;
    // Each run builds a new overlay and replaces whatever overlay the renderer held.
    manager.overlay = new InfoPanelOverlay(callback);
    // dirty is set after the overlay is assigned, so the flag covers the new overlay.
    manager.dirty = true;
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public InfoText callback;
}
