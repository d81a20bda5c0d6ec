/*
 * Records one numbered point on a trend photo, with its integer position and the furniture and
 * trend it belongs to.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.geometry.IntVector2;

import java.io.Serializable;

/**
 * Point on a trend photo that leads to a furniture.
 */
public class PhotoPointOfInformation implements Serializable {
  private final int id;
  private final IntVector2 location;
  private final long furnitureId;
  private final long trendId;

  /**
   * The ids arrive as int and are widened into the long fields. x and y are packed into one
   * IntVector2.
   */
  public PhotoPointOfInformation(final int id, final int x, final int y, final int furnitureId,
      final int trendId) {
    this.id = id;
    this.location = new IntVector2(x, y);
    this.furnitureId = furnitureId;
    this.trendId = trendId;
  }

  public final int getId() {
    return id;
  }

  public final IntVector2 getLocation() {
    return location;
  }

  public final long getFurnitureId() {
    return furnitureId;
  }
}
