/*
 * Keeps the size and offset of a furniture's workspace as six BigDecimal values and returns them
 * as float vectors. Values come in through the mutable temp holder: its public fields are filled
 * and then copied by the constructor. mergeWith copies the values back out, so a holder can be
 * refilled from an existing workspace and edited before it builds a new one.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.geometry.FloatVector3;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Workspace of a furniture, where its accessories' volumes must fit.
 */
public class VolumeCheckerWorkspace implements Serializable {
  private final BigDecimal workspaceX;
  private final BigDecimal workspaceY;
  private final BigDecimal workspaceZ;
  private final BigDecimal workspaceOffsetX;
  private final BigDecimal workspaceOffsetY;
  private final BigDecimal workspaceOffsetZ;

  /**
   * Copies the holder's references, so later writes to the holder's fields leave this workspace
   * unchanged.
   */
  public VolumeCheckerWorkspace(final VolumeCheckerWorkspaceTempData data) {
    this.workspaceX = data.workspaceX;
    this.workspaceY = data.workspaceY;
    this.workspaceZ = data.workspaceZ;
    this.workspaceOffsetX = data.workspaceOffsetX;
    this.workspaceOffsetY = data.workspaceOffsetY;
    this.workspaceOffsetZ = data.workspaceOffsetZ;
  }

  public final FloatVector3 workspace() {
    return toVector(workspaceX, workspaceY, workspaceZ);
  }

  public final FloatVector3 offset() {
    return toVector(workspaceOffsetX, workspaceOffsetY, workspaceOffsetZ);
  }

  /** A missing value counts as zero. */
  static FloatVector3 toVector(final BigDecimal x, final BigDecimal y, final BigDecimal z) {
    // Each value is narrowed with floatValue, so precision beyond float is lost. For example,
    // null, 1.5 and 2 give (0.0, 1.5, 2.0).
    return new FloatVector3(
        x == null ? 0.0F : x.floatValue(),
        y == null ? 0.0F : y.floatValue(),
        z == null ? 0.0F : z.floatValue());
  }

  public static class VolumeCheckerWorkspaceTempData implements Serializable {
    public BigDecimal workspaceX;
    public BigDecimal workspaceY;
    public BigDecimal workspaceZ;
    public BigDecimal workspaceOffsetX;
    public BigDecimal workspaceOffsetY;
    public BigDecimal workspaceOffsetZ;

    public final void mergeWith(final VolumeCheckerWorkspace workspace) {
      workspaceX = workspace.workspaceX;
      workspaceY = workspace.workspaceY;
      workspaceZ = workspace.workspaceZ;
      workspaceOffsetX = workspace.workspaceOffsetX;
      workspaceOffsetY = workspace.workspaceOffsetY;
      workspaceOffsetZ = workspace.workspaceOffsetZ;
    }
  }
}
