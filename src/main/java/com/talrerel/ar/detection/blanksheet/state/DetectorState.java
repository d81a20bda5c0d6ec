package com.talrerel.ar.detection.blanksheet.state;

import com.talrerel.geometry.Point3;

/**
 * State of the sheet detection: whether it is enabled, and the reference direction (center) that
 * decides which way the sheet's depth axis points.
 */
public final class DetectorState {
    public final Point3 center = new Point3();
    public boolean enabled;

    public final void reset() {
        center.set(0.0f, 0.0f, 0.0f);
        enabled = false;
    }
}
