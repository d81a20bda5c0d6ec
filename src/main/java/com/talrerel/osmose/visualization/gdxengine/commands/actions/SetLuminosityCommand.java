/*
 * Writes the luminosity value into all three components of the SceneRenderer singleton's origin
 * and passes it to setLuminosity on each overlay shader; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.shader.ShaderSettings;

/**
 * <b>CmdSetLuminosity</b>.
 *
 */
public final class SetLuminosityCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetLuminosityCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdSetLuminosity";
  }

  @Override protected final void run() {
    final float luminosity = this.luminosity;
    final SceneRenderer renderer = SceneRenderer.getInstance();
    // For example, luminosity 0.8 sets origin to (0.8, 0.8, 0.8).
    renderer.origin.set(luminosity, luminosity, luminosity);
    // A null or empty overlay list is skipped after origin has already been set.
    if (renderer.overlays != null && renderer.overlays.size > 0) {
      for (final ShaderSettings shader : renderer.overlays) {
        shader.setLuminosity(luminosity);
      }
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  @Override public final String toString() {
    return super.toString() + " [" + luminosity + " ]";
  }

  // *********************
  // Properties
  // *********************
  public float luminosity;
}
