package com.talrerel.osmose.visualization.gdxengine.models.exceptions;

import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Thrown by a command whose furniture id is not in the scene. Unchecked, so the queue reports it
 * on the exception bus like the other engine errors.
 */
public final class FurnitureNotFoundException extends GdxRuntimeException {

    public FurnitureNotFoundException(final String message) {
        super(message);
    }
}
