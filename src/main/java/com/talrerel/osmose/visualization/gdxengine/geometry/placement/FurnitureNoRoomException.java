/*
 * Checked exception for furniture that does not fit; the message names it, and the brackets stay
 * empty when it is null.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.placement;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

public final class FurnitureNoRoomException
extends Exception {

  public FurnitureNoRoomException(final Furniture2 furniture) {
    super("Furniture : [" + (furniture != null ? furniture.name : "")
            + "] don't have enough place"
    );
  }
}
