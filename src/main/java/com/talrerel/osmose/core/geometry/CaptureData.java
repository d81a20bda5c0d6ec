package com.talrerel.osmose.core.geometry;

/**
 * Photo and camera of a new capture.
 */
public class CaptureData {
  public String photo;
  public FloatVector3 position = new FloatVector3();
  public FloatVector3 direction = new FloatVector3();
  public FloatVector3 up = new FloatVector3();
  public float fov;

  /**
   * Builds the data of a capture whose photo is to be saved under the given file name.
   */
  public interface CaptureDataFactory<T extends CaptureData> {
    T create(String fileName);
  }
}
