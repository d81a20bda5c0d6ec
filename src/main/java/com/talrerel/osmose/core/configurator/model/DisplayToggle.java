package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.listener.ToggleListener;

/**
 * Tracks whether a set of registered listeners is shown and drives their listeners to match.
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
    public ListenerRegistry listeners;

    /** Hides the listeners, only when the current state is DISPLAYED. */
    public final void hide() {
        // FORCE_DISPLAYED and HIDDEN are left untouched, so a forced display survives hide().
        if (state.equals(DisplayState.DISPLAYED)) {
            this.hideParts();
            this.state = DisplayState.HIDDEN;
        }
    }

    /** Hides all registered listeners. */
    public final void hideParts() {
        // With no registry set, this does nothing.
        if (this.listeners != null) {
            for (final ToggleListener toggleListener : this.listeners.toggleListeners) {
                toggleListener.pause();
            }
        }
    }

    public final void setHighlighted(final boolean state) {

        // Passes the flag to every registered listener; does nothing when no registry is set.
        if (this.listeners != null) {
            for (final ToggleListener toggleListener : this.listeners.toggleListeners) {
                toggleListener.setVisible(state);
            }
        }
    }
}
