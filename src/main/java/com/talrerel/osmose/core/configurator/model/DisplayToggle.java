package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.listener.ToggleListener;

/**
 * Tracks whether a set of registered parts is shown and drives their listeners to match.
 */
public final class DisplayToggle {

    public enum DisplayState {
        HIDDEN,
        DISPLAYED,
        FORCE_DISPLAYED
    }

    /**
     * Starts as DISPLAYED, so the first hide() call takes effect.
     */
    public DisplayState state = DisplayState.DISPLAYED;
    public ListenerRegistry parts;

    /** Hides the parts, only when the current state is DISPLAYED. */
    public final void hide() {
        // FORCE_DISPLAYED and HIDDEN are left untouched, so a forced display survives hide().
        if (state.equals(DisplayState.DISPLAYED)) {
            this.hideParts();
            this.state = DisplayState.HIDDEN;
        }
    }

    /** Hides all registered parts. */
    public final void hideParts() {
        // With no registry set, this does nothing.
        if (this.parts != null) {
            for (final ToggleListener toggleListener : this.parts.contactListeners) {
                toggleListener.pause();
            }
        }
    }

    public final void setHighlighted(final boolean state) {

        // Passes the flag to every registered listener; does nothing when no registry is set.
        if (this.parts != null) {
            for (final ToggleListener toggleListener : this.parts.contactListeners) {
                toggleListener.setVisible(state);
            }
        }
    }
}
