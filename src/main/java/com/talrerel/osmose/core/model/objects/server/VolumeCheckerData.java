/*
 * Keeps the size and offset of an accessory's volume as six BigDecimal values and returns them as
 * float vectors through VolumeCheckerWorkspace.toVector, which turns a null into zero. The nested
 * temp data is a mutable holder: fill its public fields, then pass it to the constructor.
 * mergeWith copies an existing object's values back into a holder.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.geometry.FloatVector3;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Size and offset of the volume an accessory takes, checked against its furniture's workspace.
 */
public class VolumeCheckerData implements Serializable {
  private final BigDecimal sizeX;
  private final BigDecimal sizeY;
  private final BigDecimal sizeZ;
  private final BigDecimal offsetX;
  private final BigDecimal offsetY;
  private final BigDecimal offsetZ;

  public VolumeCheckerData(final VolumeCheckerDataTempData data) {
    this.sizeX = data.sizeX;
    this.sizeY = data.sizeY;
    this.sizeZ = data.sizeZ;
    this.offsetX = data.offsetX;
    this.offsetY = data.offsetY;
    this.offsetZ = data.offsetZ;
  }

  /**
   * Builds a new vector on every call, so changing the returned vector leaves this object
   * unchanged.
   */
  public final FloatVector3 dimensions() {
    return VolumeCheckerWorkspace.toVector(sizeX, sizeY, sizeZ);
  }

  public final FloatVector3 offset() {
    return VolumeCheckerWorkspace.toVector(offsetX, offsetY, offsetZ);
  }

  public static class VolumeCheckerDataTempData implements Serializable {
    public BigDecimal sizeX;
    public BigDecimal sizeY;
    public BigDecimal sizeZ;
    public BigDecimal offsetX;
    public BigDecimal offsetY;
    public BigDecimal offsetZ;

    public final void mergeWith(final VolumeCheckerData data) {
      sizeX = data.sizeX;
      sizeY = data.sizeY;
      sizeZ = data.sizeZ;
      offsetX = data.offsetX;
      offsetY = data.offsetY;
      offsetZ = data.offsetZ;
    }
  }
}
