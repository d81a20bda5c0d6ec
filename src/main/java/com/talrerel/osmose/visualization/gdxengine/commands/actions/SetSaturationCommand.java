package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.rendering.shaders.SceneShader;

/**
 * <b>CmdSetSaturation</b>.
 *
 */
public final class SetSaturationCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetSaturationCommand(final VisualizationScreen screen) {
    super(screen);
    className = "CmdSetSaturation";
  }

  // Command
  @Override protected final void run() {
    final float saturation = this.saturation;
    final SceneRenderer renderer = SceneRenderer.getInstance();
    // Kept on the renderer even when no shaders are present. Existing shaders also get the value
    // in the loop below.
    renderer.saturation = saturation;
    // A null or empty shader list skips the loop.
    if (renderer.shaders != null && renderer.shaders.size > 0) {
      for (final SceneShader shader : renderer.shaders) {
        shader.setSaturation(saturation);
      }
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public float saturation;
}
