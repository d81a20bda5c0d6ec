/*
 * Checked exception for an accessory that does not fit on its parent; the fixed message names
 * both, and a bracket stays empty when its argument is null.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.placement;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;

public final class AccessoryNoRoomException
extends Exception {

  public AccessoryNoRoomException(final Item accessory, final Furniture2 parent) {
    super("Accessory : [" + (accessory != null ? accessory.name : "")
            + "] on parent : [" + (parent != null ? parent.name : "")
            + "] don't have enough place"
    );
  }
}
