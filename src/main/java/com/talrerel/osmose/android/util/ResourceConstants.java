/*
 * Integer constants taken from the 3D engine: DEFAULT_COLOR holds the renderer's high quality
 * level and DEFAULT_VALUE the camera's medium speed level.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.visualization.gdxengine.camera.OrbitCameraController;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

/**
 * Constants used in the project.
 */
public interface ResourceConstants {

    int DEFAULT_COLOR = SceneRenderer.Quality.QUALITY_HIGH;

    int DEFAULT_VALUE = OrbitCameraController.SpeedLevel.MEDIUM;
}
