/*
 * Manages entering and leaving the line editor and drawing the current capture's photo with its
 * lines through the engine; it keeps no corrected file or capture, so release has nothing to free.
 * Starting the editor only sets LINE_EDITOR mode, drawLines does the drawing while that mode is
 * active, and leaving only restores the engine background.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

import java.io.File;

/**
 * Line editor is not a photo correction, this class only manages the state of the edition process.
 */
public final class LineEditorCorrection extends BaseCorrectionHandler {
    @Override
    protected final void onRelease() {}

    @Override
    public final boolean validate() {
        exitEditor();
        return true;
    }

    /**
     * Show the capture photo and its lines while the line editor is open.
     */
    public final void drawLines() {
        // Does nothing outside LINE_EDITOR mode or when the engine or current capture is missing;
        // lines are passed as null when the capture has none.
        if (context.state.mode.equals(Mode3d.LINE_EDITOR)) {
            final Optional<? extends BaseCapture> capture = context.state.currentState.project.environment().currentBaseCapture();
            if (EngineCommands.isAvailable() && capture.isPresent()) {
                // An absent photoToDisplay makes get throw here.
                final File captureFile = new File(capture.get().photoToDisplay().get());
                EngineCommands.addNamedImage(new Pixmap(new FileHandle(captureFile)), capture.get().lines().orNull());
            }
        }
    }

    @Override
    public final boolean handleEvent(final ActionListener.UiAction type) {
        switch (type) {
            case LINE_EDITOR_CLEAR:
                if (EngineCommands.isAvailable()) {
                    EngineCommands.addSelection();
                }
                break;
            case LINE_EDITOR_BEGIN:
                final Optional<? extends BaseCapture> capture = context.state.currentState.project.environment().currentBaseCapture();
                if (capture.isPresent()) {
                    // A capture without a photo to display is reported as an error and the mode
                    // stays as it was; with no current capture, nothing happens.
                    final Optional<String> photo = capture.isPresent()
                        ? capture.get().photoToDisplay()
                        : Optional.absent();
                    if (photo.isPresent()) {
                        context.setMode(Mode3d.LINE_EDITOR);
                    } else {
                        AppController.getSettings().onReport(ReportBuilder.error(new NullPointerException("Capture photo is null")).report);
                    }
                }
                break;
            case LINE_EDITOR_VALIDATE_RESULT:
                exitEditor();
                break;
            default: break;
        }
        return true;
    }

    /**
     * Used by validate and LINE_EDITOR_VALIDATE_RESULT; the mode is not changed here.
     */
    private static void exitEditor() {
        if (EngineCommands.isAvailable()) {
            EngineCommands.addBackground();
        }
    }
}
