package com.talrerel.osmose.tracking2;

import com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel;
import com.talrerel.osmose.tracking.sensor.MarkerStatus;
import com.talrerel.events.Observable;

/**
 * Keeps track of the marker tracking level, notifying observers only when it changes.
 */
public final class TrackingMode {
    TrackingLevel status = TrackingLevel.UNTRACKED;
    /**
     * Starts with the same value as status, so observers see UNTRACKED first.
     */
    final Observable<TrackingLevel> statusObservable = new Observable<>(status);

    /**
     * Changes the current status if new one is different.
     *
     * @param statusInt the new state
     */
    public final void setStatusFromInt(final int statusInt) {
        final TrackingLevel newStatus = MarkerStatus.createSimplifedMarkerFromInt(statusInt);
        // Observers fire only when the mapped level differs. Since the start is UNTRACKED, a first
        // untracked status sends nothing.
        if (this.status != newStatus) {
            this.status = newStatus;
            this.statusObservable.setValue(status);
        }
    }

}
