package com.talrerel.osmose.core.capture.correction;

import com.talrerel.osmose.core.listener.ActionListener;

/**
 * Handles the events triggered by the user during a 3d mode.
 */
public interface CorrectionHandler {
    /**
     * Validate the current result.
     */
    boolean validate();

    /**
     * Handle an event triggered by the user during the active edition.
     * @param type The type of this event.
     */
    boolean handleEvent(ActionListener.UiAction type);
}
