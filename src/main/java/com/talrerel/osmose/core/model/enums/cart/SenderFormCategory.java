package com.talrerel.osmose.core.model.enums.cart;

/**
 * Group of fields of the sender form.
 */
public enum SenderFormCategory {
  NAME,
  ADDRESS,
  PHONE,
  STORE;
}
