/*
 * Either turns the post-processing overlay off, or makes sure it is on and then sets its
 * antialiasing, burn and cartoon switches and its preset from this command's fields. Undo does
 * nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.shader.FilterShader;

/**
 * <b>CmdPostFilter</b>.
 *
 */
public final class PostFilterCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public PostFilterCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdPostFilter";
  }

  @Override protected final void run() {
    // reset wins: when it is set, every filter field is ignored.
    if (reset) {
      context.disableOverlay();
    } else {
      // The overlay is enabled before its settings are written, and only when the static check
      // reports it off.
      if (!VisualizationScreen.isOverlayEnabled()) { context.enableOverlay(); }
      final FilterShader overlay = context.overlay;
      // The field letters do not follow the switch order: filterD sets antialiasing, filterF sets
      // burn and filterE sets cartoon.
      overlay.antialiasingEnabled = filterD;
      overlay.burnEnabled = filterF;
      overlay.cartoonEnabled = filterE;
      overlay.setPreset(filterType);
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public boolean reset;
  public boolean filterE;
  public boolean filterD;
  public boolean filterF;
  @SuppressWarnings("UnusedDeclaration") public boolean unused;
  /**
   * Without an explicit value, the DEFAULT preset is applied.
   */
  public int filterType = FilterShader.Preset.DEFAULT;
}
