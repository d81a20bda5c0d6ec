package com.talrerel.osmose.visualization.gdxengine.background;

import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;

/**
 * A scene part that takes part in pose capture (the current pose is read into the data) and in
 * freeze mode (a captured camera direction is applied).
 */
public interface SceneComponent {

    void onCapturePose(CameraDirectionData data);

    void applyCameraDirection(CameraDirectionData data);
}
