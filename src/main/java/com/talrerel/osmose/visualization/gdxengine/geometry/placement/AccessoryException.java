/*
 * Checked exception for an accessory problem on a parent; a null accessory or parent leaves its
 * brackets empty, and the message is appended directly with no separator.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.placement;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;

public final class AccessoryException
extends Exception {

  public AccessoryException(final Item accessory, final Furniture2 parent, final String message) {
    super("Accessory : [" + (accessory != null ? accessory.name : "")
        + "] on parent : [" + (parent != null ? parent.name : "")
        + "]" + message);
  }
}
