/*
 * Stores the saturation in the SceneRenderer singleton's scaleY field and passes it to
 * setSaturation on each overlay shader; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.shader.ShaderSettings;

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
    label = "CmdSetSaturation";
  }

  // Command
  @Override protected final void run() {
    final float saturation = this.saturation;
    final SceneRenderer renderer = SceneRenderer.getInstance();
    renderer.scaleY = saturation;
    // A null or empty overlay list is skipped, leaving only scaleY changed.
    if (renderer.overlays != null && renderer.overlays.size > 0) {
      for (final ShaderSettings shader : renderer.overlays) {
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
