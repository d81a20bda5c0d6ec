/*
 * A single shared engine error listener whose onError turns each exception into an error report
 * and passes it to the application settings' report handler. Callers get the one instance through
 * getInstance because the constructor is private.
 */
package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.core.report.ReportBuilder;

import com.talrerel.osmose.core.analytics.AppController;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/**
 * This shared engine error listener reports every error through the app settings.
 */
final class SceneErrorHandler implements EngineCommands.ErrorListener {
    private static final SceneErrorHandler INSTANCE = new SceneErrorHandler();

    private SceneErrorHandler() {}

    public static EngineCommands.ErrorListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onError(Exception error) {
        AppController.getSettings().onReport(ReportBuilder.error(error).report);
    }
}
