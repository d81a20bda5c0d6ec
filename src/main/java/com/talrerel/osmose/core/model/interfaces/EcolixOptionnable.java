package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.objects.server.EcolixOption;

import java.util.Map;

/**
 * An item whose reference, price and ecotax can be replaced by an Ecolix option of the selected
 * theme.
 */
public interface EcolixOptionnable {
  long id();

  boolean isCompatible();

  /**
   * @return the options by theme id.
   */
  Map<Long, EcolixOption> ecolixOptions();
}
