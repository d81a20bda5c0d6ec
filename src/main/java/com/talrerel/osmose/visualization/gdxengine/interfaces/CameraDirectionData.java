package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;

/**
 * A camera pose (position, direction, up, vertical field of view in degrees) with an optional
 * photo taken from it.
 */
public final class CameraDirectionData {

    public Vector3 position = new Vector3();
    public Vector3 direction = new Vector3(0f, 0f, -1f);
    public Vector3 up = new Vector3(0f, 1f, 0f);
    public float fov = 67f;
    public Pixmap photo;

    public CameraDirectionData() {}

    public CameraDirectionData(final Pixmap photo) {
        this.photo = photo;
    }
}
