package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/**
 * Stateless singleton that routes engine errors to ProjectPresenter.reportThemeError.
 */
final class ThemeErrorRelay implements EngineCommands.ErrorListener { //NOPMD
  private static final ThemeErrorRelay INSTANCE = new ThemeErrorRelay(); //NOPMD

  private ThemeErrorRelay() {
    // Hidden default constructor.
  }

  public static EngineCommands.ErrorListener getInstance() {
    return INSTANCE;
  }

  @Override
  public final void onError(final Exception e) {
    // Only forwards. Logging or reporting happens in ProjectPresenter.
    ProjectPresenter.reportThemeError(e);
  }
}
