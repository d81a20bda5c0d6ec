package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.math.Vector3;

/**
 * A saved camera pose: position, direction and up vector, and the pivot the orbit turns around;
 * the animated moves between two poses read the pivot as the target and the up vector as the
 * label offset, and move only while the shift is not zero.
 */
public final class CameraState {
    public final Vector3 position = new Vector3();
    public final Vector3 direction = new Vector3(0f, 0f, -1f);
    public final Vector3 up = new Vector3(0f, 1f, 0f);
    public final Vector3 pivot = new Vector3();
    public final Vector3 target = pivot;
    public final Vector3 shift = new Vector3();
    public final Vector3 labelOffset = up;
}
