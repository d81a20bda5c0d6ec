/*
 * Lists the furniture attributes a search can target; these constants carry no server value.
 */
package com.talrerel.osmose.core.model.enums.furniture;

public enum SearchField {
  COLLECTION,
  DIMENSION_X,
  DIMENSION_Y,
  DIMENSION_Z,
  NAME,
  PROVIDER,
  REFERENCE;
}
