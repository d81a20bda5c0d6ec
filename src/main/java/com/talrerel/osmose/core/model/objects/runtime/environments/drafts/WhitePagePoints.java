package com.talrerel.osmose.core.model.objects.runtime.environments.drafts;

import com.talrerel.osmose.core.geometry.FloatVector2;

import java.util.ArrayList;
import java.util.List;

/**
 * Corners of the white page picked on a draft photo.
 */
public class WhitePagePoints {
    private final List<FloatVector2> points = new ArrayList<>();

    public void clear() {
        points.clear();
    }

    /**
     * Other gets its own copies of the points.
     */
    public void copyIn(final WhitePagePoints other) {
        other.points.clear();
        for (final FloatVector2 point : points) {
            final FloatVector2 copy = new FloatVector2();
            copy.copyFrom(point);
            other.points.add(copy);
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof WhitePagePoints && points.equals(((WhitePagePoints) o).points);
    }

    @Override
    public int hashCode() {
        return points.hashCode();
    }
}
