package com.talrerel.osmose.tracking;

import com.badlogic.gdx.math.Vector2;

/**
 * Receives the output of a tracker: whether AR drawing is on, the filtered camera pose and the
 * marker position on screen.
 */
public interface Listener {
    void setEnabled(boolean enabled);

    /**
     * Position, up and direction of the camera, then the location vector (gravity seen from the
     * camera).
     */
    void setPose(float positionX, float positionY, float positionZ, float upX, float upY, float upZ,
                 float directionX, float directionY, float directionZ, float locationX, float locationY,
                 float locationZ);

    void setPosition(Vector2 position);
}
