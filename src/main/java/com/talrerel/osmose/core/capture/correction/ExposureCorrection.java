/*
 * Exposure variant of PhotoCorrection: it maps exposure UI actions onto the shared correction
 * steps and hands the pixel work to the settings' correctExposure, whose boolean result decides
 * whether applyCorrection keeps the output or reports ERROR_EXPOSURE_CORRECTION.
 */
package com.talrerel.osmose.core.capture.correction;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

public final class ExposureCorrection extends PhotoCorrection {
    @Override
    public final boolean handleEvent(final ActionListener.UiAction type) {
        switch (type) {
            // The only action that returns false; every other action, including unlisted ones,
            // returns true.
            case EXPOSURE_FIX_BEGIN_INIT:
                return false;
            case EXPOSURE_FIX_RESET:
                reset();
                break;
            case EXPOSURE_FIX_CANCEL:
                cancel();
                break;
            case EXPOSURE_FIX_BEGIN:
                // Unlike the eraser, the mode is set through the pricing service, not the context;
                // setCapture then refreshes the display only if the context mode already reads
                // EXPOSURE_FIX.
                AppController.getPricingService().setMode(Mode3d.EXPOSURE_FIX);
                final Optional<? extends BaseCapture> currentCapture = context.state.currentState.project.environment().currentBaseCapture();
                if (currentCapture.isPresent()) {
                    setCapture(currentCapture.get());
                }
                break;
            case EXPOSURE_FIX_VALIDATE:
                saveCorrection();
                break;
            case EXPOSURE_FIX_APPLY:
                applyCorrection();
                break;
            default: break;
        }
        return true;
    }

    @Override
    public final boolean validate() {
        saveCorrection();
        return true;
    }

    @Override
    final EditorPresenter.StateKey tempFileKey() {
        return EditorPresenter.StateKey.EXPOSURE_TEMP_FILE;
    }

    @Override
    final EditorPresenter.StateKey resetCaptureKey() {
        return EditorPresenter.StateKey.EXPOSURE_RESET_CAPTURE;
    }

    @Override
    final EditorPresenter.StateKey captureKey() {
        return EditorPresenter.StateKey.EXPOSURE_CAPTURE;
    }

    @Override
    protected final Mode3d getMode3d() {
        return Mode3d.EXPOSURE_FIX;
    }

    @Override
    protected final Strings getErrorString() {
        return Strings.ERROR_EXPOSURE_CORRECTION;
    }

    @Override
    protected final boolean nativeCorrect(final String sourcePath, final String destinationPath, final BaseCapture capture) {
        // Runs on the io scheduler from applyCorrection; a false return becomes a
        // DetailedException there, so the destination file is not adopted.
        return AppController.getSettings().correctExposure(sourcePath, destinationPath);
    }

    @Override
    protected final void restore3dMode() {
        // The context or capture may be gone after release, so both are checked before the mode
        // changes.
        if (context != null && capture.isPresent()) {
            context.setMode(capture.get().associated3dMode());
        }
    }
}
