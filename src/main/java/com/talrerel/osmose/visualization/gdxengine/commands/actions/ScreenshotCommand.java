package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.rendering.ScreenshotTask;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;
import com.talrerel.osmose.visualization.gdxengine.util.ScreenshotManager;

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
    className = "CmdScreenshot";
    undoable = false;
  }

  @Override protected final void run() {
    final ScreenshotManager manager = screen.screenshotManager;
    // The task is stored before the flag is raised, so whatever acts on the flag finds this
    // request. A second run replaces a request still pending.
    manager.request = new ScreenshotTask(callback);
    manager.requested = true;
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public InfoText callback;
}
