package com.talrerel.osmose.visualization.gdxengine.furniture.collision;

/**
 * Checked failure of a scene command, for example a move that collides.
 */
public class CollisionException extends Exception {

    public CollisionException(final String message) {
        super(message);
    }
}
