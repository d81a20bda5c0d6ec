package com.talrerel.osmose.core.model.enums.project;

/**
 * Project fields a search can be mapped to.
 */
public enum SearchField {
  NAME,
  CUSTOMER,
  USER_LOGIN,
  CUSTOM_TAGS,
  PRICE;
}
