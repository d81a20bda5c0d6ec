/*
 * Holds one eraser, exposure and line editor correction and the white page display, and returns
 * them through the CaptureManager getters. The static callbacks end a capture: a result is saved
 * through the view state service and shown to project listeners, while errors and failures produce
 * a warning and close all dialogs. The public state and captureAllowed fields feed
 * updateListeners, which tells capture listeners whether a new capture may start. Nearly every
 * method reads the public context field, so it must be assigned before use.
 */
package com.talrerel.osmose.core.capture.correction;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.exception.TextException;
import com.talrerel.osmose.core.app.listener.CaptureListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.loader.ModelConverter;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.util.functions.Callback;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;

public final class DefaultCaptureManager implements CaptureManager {
    public ProjectPresenter context;
    public boolean captureAllowed;
    public final EraserCorrection eraserFix = new EraserCorrection();
    public final ExposureCorrection exposureFix = new ExposureCorrection();
    public final LineEditorCorrection lineEditor = new LineEditorCorrection();
    public final WhitePageController whitePage = new WhitePageController();
    /**
     * Reset to NO_CURRENT_CAPTURE after each handled result; only WAITING_FOR_RESULT lets a result
     * be saved.
     */
    public CaptureState state = CaptureState.NO_CURRENT_CAPTURE;
    /**
     * While true, onCaptureResult and updateListeners do nothing.
     */
    public boolean active = true;

    public static void onCaptureResult(final DefaultCaptureManager manager, final UserCapture capture) {
        // The method reference reads manager.context.dialogs right away, so a null context fails
        // here, before the active check.
        final Callback dismissDialog = manager.context.dialogs::endAllStates;
        if (!manager.active) {
            switch (manager.state) {
                case WAITING_FOR_RESULT:
                    // The capture is saved against the pricing service's current state; the
                    // callback gets the updated project, closes the dialogs and hands the project
                    // to each project listener.
                    AppController.getViewStateService().saveUserCapture(AppController.getPricingService().getState().currentState, capture, project -> {
                        if (dismissDialog != null) {
                            dismissDialog.call();
                        }
                        for (final ProjectListener listener : manager.context.listeners.projectListeners) {
                            listener.showProject(project);
                        }
                    });
                    break;
                // A result in any other state is reported as an IllegalStateException naming that
                // state, and the dialogs close without saving.
                default:
                    AppController.getSettings().onReport(ReportBuilder.error(new IllegalStateException("onResult called when capture state = "
                            + manager.state.toString())).report);
                    dismissDialog.call();
                    break;
            }
            // Both branches reach this, so the state resets and listeners refresh even for an
            // unexpected result, without waiting for the save callback.
            manager.state = CaptureState.NO_CURRENT_CAPTURE;
            manager.updateListeners();
        }
    }

    public static void onCaptureError(final DefaultCaptureManager manager, final Throwable e) {
        // The warning carries the localized capture-creation text with the current project
        // attached; onCaptureFailure builds the same report.
        AppController.getSettings().onReport(ReportBuilder.warning(new TextException(Model.instance()
                .text(Strings.ERROR_CAPTURE_CREATION))).withProject(manager.context.state.currentState.project).report);
        manager.context.dialogs.endAllStates();
    }

    public static void onCaptureFailure(final DefaultCaptureManager manager, final Exception e) {
        AppController.getSettings().onReport(ReportBuilder.warning(new TextException(Model.instance()
                .text(Strings.ERROR_CAPTURE_CREATION))).withProject(manager.context.state.currentState.project).report);
        manager.context.dialogs.endAllStates();
    }

    @Override
    public final void enableRendering() {
        // Skipped while a dialog is active or the engine is unavailable; otherwise a processing
        // dialog starts before addHelper is called.
        if (!context.dialogs.isActive() && EngineCommands.isAvailable()) {
            context.dialogs.startProcessing(false);
            EngineCommands.addHelper();
        }
    }

    @Override
    public final CorrectionHandler getEraserFix() {
        return eraserFix;
    }

    @Override
    public final CorrectionHandler getExposureFix() {
        return exposureFix;
    }

    @Override
    public final CorrectionHandler getLineEditor() {
        return lineEditor;
    }

    @Override
    public final CaptureDisplay getDisplay() {
        return whitePage;
    }

    @Override
    public final void disableRendering() {
        // Same guard as enableRendering, but addAxis is sent instead of addHelper.
        if (!context.dialogs.isActive() && EngineCommands.isAvailable()) {
            context.dialogs.startProcessing(false);
            EngineCommands.addAxis();
        }
    }

    @Override
    public final void resetCamera() {
        final Optional<UserCapture> currentCapture = context.state.currentState.project.environment().userCaptures().first();
        if (currentCapture.isPresent()) {
            currentCapture.get().resetToOriginalCamera();
            // The model capture is reset even when the engine is unavailable or the mode shows no
            // capture; only the engine camera update is skipped then.
            if (EngineCommands.isAvailable() && context.state.mode.displayCapture()) {
                final CameraDirectionData cameraDirectionData = new CameraDirectionData();
                cameraDirectionData.position = ModelConverter.toGdxVector(currentCapture.get().getCameraPosition());
                cameraDirectionData.direction = ModelConverter.toGdxVector(currentCapture.get().getCameraDirection());
                cameraDirectionData.up = ModelConverter.toGdxVector(currentCapture.get().getCameraUp());
                cameraDirectionData.fov = currentCapture.get().getFov();
                EngineCommands.setCamera(CaptureErrorListener.getInstance(), cameraDirectionData);
            }
        }
    }

    public final void updateListeners() {
        if (!active) {
            // Enabled only with no capture in progress and captureAllowed true; WAITING_FOR_RESULT
            // with captureAllowed true gives false.
            final boolean enabled = state.equals(CaptureState.NO_CURRENT_CAPTURE) && captureAllowed;
            for (final CaptureListener listener : context.listeners.captureListeners) {
                listener.setCaptureEnabled(enabled);
            }
        }
    }
}
