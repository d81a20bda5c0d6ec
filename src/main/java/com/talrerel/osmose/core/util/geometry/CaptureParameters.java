package com.talrerel.osmose.core.util.geometry;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.geometry.CaptureData;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;

/**
 * Data of a new white page capture: the capture data plus the detected page, the sensors and the
 * camera characteristics.
 */
public class CaptureParameters extends CaptureData {
  public String detectedPage;
  public Optional<FloatVector3> gravity = Optional.absent();
  public Optional<FloatVector3> gyroscope = Optional.absent();
  public IntVector2 maxResolution = new IntVector2();
  public FloatVector2 focalLength = new FloatVector2();
  public FloatVector2 sensorSize = new FloatVector2();
}
