/*
 * Callback contract whose implementers receive an element load status, an accessory selection, and
 * requests to move to the next or previous item.
 */
package com.talrerel.osmose.core.listener;

import com.talrerel.osmose.core.cache.SceneController.ElementLoadStatus;
import com.talrerel.osmose.core.model.objects.server.Accessory;

public interface AccessoryListener {
  public void showReport(final ElementLoadStatus status);

  public void selectAccessory(final Accessory accessory);

  public void next();

  public void previous();

}
