package com.talrerel.osmose.core.model.enums.project;

/**
 * Sorting order of the project list. The preference stores its index.
 */
public enum ProjectSorting {
  DATE,
  DATE_INVERSED,
  NAME,
  NAME_INVERSED,
  PRICE,
  PRICE_INVERSED;
}
