package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.math.Vector3;

/**
 * A saved camera pose: position, direction and up vector, and the pivot the orbit turns around;
 * for the animated moves between two poses also the target, shift and label offset of each end.
 */
public final class CameraState {
    public final Vector3 position = new Vector3();
    public final Vector3 direction = new Vector3(0f, 0f, -1f);
    public final Vector3 up = new Vector3(0f, 1f, 0f);
    public final Vector3 pivot = new Vector3();
    public final Vector3 target = new Vector3();
    public final Vector3 shift = new Vector3();
    public final Vector3 labelOffset = new Vector3();
}
