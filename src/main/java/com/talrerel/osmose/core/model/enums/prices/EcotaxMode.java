package com.talrerel.osmose.core.model.enums.prices;

/**
 * How ecotax is shown with a price: already included in it, or to add to it.
 */
public enum EcotaxMode {
  ALREADY_INCLUDED,
  TO_INCLUDE;
}
