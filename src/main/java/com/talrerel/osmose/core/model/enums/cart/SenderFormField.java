package com.talrerel.osmose.core.model.enums.cart;

/**
 * Field of the sender form, with its group. A predefined list is picked from, not typed in.
 */
public enum SenderFormField {
  FIRST_NAME(SenderFormCategory.NAME, false),
  LAST_NAME(SenderFormCategory.NAME, false),
  PHONE(SenderFormCategory.PHONE, false),
  STREET(SenderFormCategory.ADDRESS, false),
  ZIPCODE(SenderFormCategory.ADDRESS, false),
  CITY(SenderFormCategory.ADDRESS, false),
  STORE(SenderFormCategory.STORE, true);

  public final SenderFormCategory category;
  public final boolean isPredefinedList;

  SenderFormField(SenderFormCategory pCategory, boolean pIsPredefinedList) {
    category = pCategory;
    isPredefinedList = pIsPredefinedList;
  }
}
