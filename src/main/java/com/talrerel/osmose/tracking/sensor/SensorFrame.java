package com.talrerel.osmose.tracking.sensor;

import com.badlogic.gdx.math.Vector2;

/**
 * One tracker frame: the markers seen, their status, pose and position on screen, and the time
 * since tracking started. The per-marker arrays are indexed like markerStatuses.
 */
public final class SensorFrame {
    public int markerCount;
    public int[] markerStatuses = new int[0];
    public float elapsedSeconds;
    public float[] translationX = new float[0];
    public float[] translationY = new float[0];
    public float[] translationZ = new float[0];
    /** first axis of the marker rotation */
    public float[] rotationX = new float[0];
    public float[] rotationY = new float[0];
    public float[] rotationZ = new float[0];
    /** second axis of the marker rotation */
    public float[] secondRotationX = new float[0];
    public float[] secondRotationY = new float[0];
    public float[] secondRotationZ = new float[0];
    public Vector2[] markerPositions = new Vector2[0];

    /**
     * Sizes every per-marker array for count markers.
     */
    public final void setMarkerCount(final int count) {
        markerCount = count;
        markerStatuses = new int[count];
        translationX = new float[count];
        translationY = new float[count];
        translationZ = new float[count];
        rotationX = new float[count];
        rotationY = new float[count];
        rotationZ = new float[count];
        secondRotationX = new float[count];
        secondRotationY = new float[count];
        secondRotationZ = new float[count];
        markerPositions = new Vector2[count];
    }
}
