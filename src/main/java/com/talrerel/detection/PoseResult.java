package com.talrerel.detection;

import com.talrerel.geometry.Point3;

/**
 * Camera pose in world coordinates: where the camera is, where it looks, and its up direction.
 */
public final class PoseResult {
    public final Point3 position = new Point3();
    public final Point3 viewDirection = new Point3();
    public final Point3 up = new Point3();
}
