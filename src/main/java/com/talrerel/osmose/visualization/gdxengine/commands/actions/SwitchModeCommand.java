/*
 * Switches the render mode by notifying every listener of the render mode manager in three passes.
 * The passes call onChanged, then onModeChangedDetailed with the old mode, new mode and settings,
 * then onModeChanged with the old and new mode. Only after that is the new mode stored on the
 * manager. Not undoable.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdSwitchMode</b>.
 *
 */
public final class SwitchModeCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SwitchModeCommand(final VisualizationScreen screen) {
    super(screen);
    undoable = false;
    label = "CmdSwitchMode";
  }

  // Command
  @Override protected final void run() {
    final RenderModeManager manager = context.renderModeManager;
    final RenderModeManager.RenderMode newMode = mode;
    final Resettable newSettings = settings;
    // Every listener gets onChanged before any of them receives the detailed callback.
    for (final RenderModeListener listener : manager.listeners) {
      listener.onChanged();
    }
    for (final RenderModeListener listener : manager.listeners) {
      // manager.controller still holds the previous mode here, because it is replaced only after
      // all three passes.
      listener.onModeChangedDetailed(manager.controller, newMode, newSettings);
    }
    for (final RenderModeListener listener : manager.listeners) {
      listener.onModeChanged(manager.controller, newMode);
    }
    // Assigned last, so during every callback the manager still reports the old mode.
    manager.controller = newMode;
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  @Override public final String toString() {
    final StringBuilder sb = new StringBuilder(100);
    // mode must be set, or name() throws NullPointerException; the output ends like "
    // [RENDER_MODE_AR ]".
    sb.append(super.toString()).append(" [").append(mode.name()).append(" ]");
    return sb.toString();
  }

  // *********************
  // Properties
  // *********************
  public RenderModeManager.RenderMode mode;
  public Resettable settings;
}
