/*
 * Stores the contrast value in the SceneRenderer singleton's scaleX field and passes it to
 * setContrast on each overlay shader; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.shader.ShaderSettings;

/**
 * <b>CmdSetContrast</b>.
 *
 */
public final class SetContrastCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetContrastCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdSetContrast";
  }

  @Override protected final void run() {
    final float contrast = this.contrast;
    final SceneRenderer renderer = SceneRenderer.getInstance();
    renderer.scaleX = contrast;
    // A null or empty overlay list is skipped; scaleX has already been updated either way.
    if (renderer.overlays != null && renderer.overlays.size > 0) {
      for (final ShaderSettings shader : renderer.overlays) {
        shader.setContrast(contrast);
      }
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  @Override public final String toString() {
    // Appends the contrast after the parent text, e.g. " [1.5 ]".
    return super.toString() + " [" + contrast + " ]";
  }

  // *********************
  // Properties
  // *********************
  public float contrast;
}
