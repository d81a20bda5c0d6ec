package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

/**
 * This shared engine error listener hands every error to ProjectPresenter.resetScene.
 */
final class SceneErrorHandler implements EngineCommands.ErrorListener {
    private static final SceneErrorHandler INSTANCE = new SceneErrorHandler();

    private SceneErrorHandler() {}

    public static EngineCommands.ErrorListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onError(Exception error) {
        ProjectPresenter.resetScene(error);
    }
}
