package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.core.report.ReportBuilder;

import com.talrerel.osmose.core.analytics.AppController;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/**
 * Stateless singleton that reports engine errors through the app settings.
 */
final class SearchErrorRelay implements EngineCommands.ErrorListener { //NOPMD
  private static final SearchErrorRelay INSTANCE = new SearchErrorRelay(); //NOPMD

  private SearchErrorRelay() {
    // Hidden default constructor.
  }

  public static EngineCommands.ErrorListener getInstance() {
    return INSTANCE;
  }

  @Override
  public final void onError(final Exception e) {
    AppController.getSettings().onReport(ReportBuilder.error(e).report);
  }
}
