/*
 * Turns each engine error into a report and passes it to the settings object from AppController,
 * using one shared instance handed out by getInstance.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.report.ReportBuilder;

import com.talrerel.osmose.core.analytics.AppController;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/** Forwards engine errors to the configurator model. */
final class ErrorHandler implements EngineCommands.ErrorListener {
    private static final ErrorHandler INSTANCE = new ErrorHandler();

    private ErrorHandler() {}

    public static EngineCommands.ErrorListener getInstance() {
        return ErrorHandler.INSTANCE;
    }

    @Override
    public final void onError(final Exception exception) {
        // ReportBuilder.error wraps the exception, and only its report field is forwarded.
        AppController.getSettings().onReport(ReportBuilder.error(exception).report);
    }
}
