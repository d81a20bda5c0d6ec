package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/**
 * Stateless singleton that routes engine errors to ProjectPresenter.reportCaptureError.
 */
final class CaptureErrorRelay implements EngineCommands.ErrorListener { //NOPMD
  private static final CaptureErrorRelay INSTANCE = new CaptureErrorRelay(); //NOPMD

  private CaptureErrorRelay() {
    // Hidden default constructor.
  }

  public static EngineCommands.ErrorListener getInstance() {
    return INSTANCE;
  }

  @Override
  public final void onError(final Exception e) {
    // Only forwards. Logging or reporting happens in ProjectPresenter.
    ProjectPresenter.reportCaptureError(e);
  }
}
