package com.talrerel.osmose.core.capture.correction;

/**
 * Gives access to the capture correction handlers and controls the capture rendering.
 */
public interface CaptureManager {
    /**
     * In the default manager both rendering toggles show a progress dialog and are skipped while a
     * dialog is open or the engine is unavailable.
     */
    void enableRendering();

    void disableRendering();

    /**
     * Reset the first user capture of the project to its original camera.
     */
    void resetCamera();

    /**
     * The possible states of a capture, from no capture until a result is awaited.
     */
    enum CaptureState {NO_CURRENT_CAPTURE, WAITING_FOR_RESULT}

    /**
     * @return The handler of eraser actions.
     */
    CorrectionHandler getEraserFix();

    /**
     * @return The handler of exposure fix actions.
     */
    CorrectionHandler getExposureFix();

    /**
     * @return The handler of line editor actions.
     */
    CorrectionHandler getLineEditor();

    /**
     * @return The capture display.
     */
    CaptureDisplay getDisplay();
}
