package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

import java.util.Comparator;

/**
 * Compares two elements by their depth based on the position.dot(viewDirection)
 */
public final class DepthComparator implements Comparator<Object> {
    private final Vector3 viewDirection;

    /** @param viewDirection The view direction, read at each comparison (e.g. the camera's). */
    public DepthComparator(final Vector3 viewDirection) {
        this.viewDirection = viewDirection;
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        // Both arguments must be Furniture2, or the cast throws ClassCastException.
        Furniture2 furniture1 = (Furniture2) o1;
        Furniture2 furniture2 = (Furniture2) o2;

        float pos1 = furniture1.position.dot(viewDirection);
        float pos2 = furniture2.position.dot(viewDirection);

        // The larger dot product sorts first, so elements farther along viewDirection come
        // earlier.
        return Float.compare(pos2, pos1);
    }
}
