package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * A camera as a capture describes it: position, rotation, focal length and sensor height (same
 * unit), and the photo.
 */
public final class CaptureCameraData {

    public Vector3 position = new Vector3();
    public Quaternion rotation = new Quaternion();
    public float focalLength;
    public float sensorHeight;
    public Pixmap photo;
}
