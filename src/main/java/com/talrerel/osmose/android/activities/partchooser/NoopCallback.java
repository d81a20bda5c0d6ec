/*
 * Shared completion callback for render mode switches that ignores completion by forwarding to
 * VisualizationFragment.noop; a single instance serves every caller.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

final class NoopCallback implements EngineCommands.Completion {

  private NoopCallback() {}

  public static EngineCommands.Completion getInstance() {
    return instance;
  }

  @Override
  public void onComplete() {
    VisualizationFragment.noop();
  }

  private static final NoopCallback instance = new NoopCallback();

}
