/*
 * Singleton engine error listener, handed to EngineCommands calls such as setCamera, that wraps
 * each reported exception in an error report and passes it to the application settings' onReport.
 */
package com.talrerel.osmose.core.capture.correction;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

final class CaptureErrorListener implements EngineCommands.ErrorListener {
    private static final CaptureErrorListener instance = new CaptureErrorListener();

    public static EngineCommands.ErrorListener getInstance() {
        return instance;
    }

    private CaptureErrorListener() {
        // Nothing to do here.
    }

    @Override
    public final void onError(final Exception e) {
        AppController.getSettings().onReport(ReportBuilder.error(e).report);
    }
}
