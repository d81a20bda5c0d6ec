/*
 * A shared engine error listener used with the toolbox engine commands; onError forwards each
 * exception to ToolboxController.reportError, which files it as an error report without project
 * context.
 */
package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

final class ToolboxErrorHandler implements EngineCommands.ErrorListener {
    private static final ToolboxErrorHandler INSTANCE = new ToolboxErrorHandler();

    private ToolboxErrorHandler() {}

    public static EngineCommands.ErrorListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onError(Exception error) {
        ToolboxController.reportError(error);
    }
}
