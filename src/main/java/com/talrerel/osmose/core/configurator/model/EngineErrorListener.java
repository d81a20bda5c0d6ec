package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.report.ReportBuilder;

import com.talrerel.osmose.core.analytics.AppController;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/**
 * Shared stateless listener. Every engine error is passed unchanged to
 * ReportBuilder.error and reported through the app settings.
 */
final class EngineErrorListener implements EngineCommands.ErrorListener {
  private static final EngineErrorListener INSTANCE = new EngineErrorListener();

  private EngineErrorListener() {}

  public static EngineCommands.ErrorListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onError(final Exception error) {
    AppController.getSettings().onReport(ReportBuilder.error(error).report);
  }
}
