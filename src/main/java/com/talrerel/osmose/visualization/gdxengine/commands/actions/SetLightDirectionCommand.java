/*
 * Passes the direction vector to setLightDirection on each overlay shader held by the
 * SceneRenderer singleton. Unlike the contrast and luminosity commands, it stores nothing on the
 * renderer itself. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.shader.ShaderSettings;

/**
 * <b>CmdSetLightDirection</b>.
 *
 */
public final class SetLightDirectionCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetLightDirectionCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdSetLightDirection";
  }

  // Command
  @Override protected final void run() {
    final Vector3 direction = this.direction;
    final SceneRenderer renderer = SceneRenderer.getInstance();
    // With no overlays, a null or empty list, the command has no effect at all.
    if (renderer.overlays != null && renderer.overlays.size > 0) {
      for (final ShaderSettings shader : renderer.overlays) {
        shader.setLightDirection(direction);
      }
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  @Override public final String toString() {
    // direction must be set, or toString throws NullPointerException.
    return super.toString() + " [" + direction.toString() + " ]";
  }

  // *********************
  // Properties
  // *********************
  public Vector3 direction;
}
