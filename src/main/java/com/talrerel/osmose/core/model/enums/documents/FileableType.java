/*
 * Maps sixteen server strings to constants and back, matched exactly after safeFromValue
 * lowercases them. Several wire values differ from the constant names: ASSEMBLY_THEME is
 * "accessorization::theme", HOMEPAGE_SHORTCUTS is "shortcut" and SERVER_CAPTURE is "capture".
 */
package com.talrerel.osmose.core.model.enums.documents;

public enum FileableType {
  FILEABLE_TYPE_PERSONALIZATION("apppersonalization"),
  FILEABLE_TYPE_ACCESSORY("accessory"),
  FILEABLE_TYPE_ASSEMBLY_THEME("accessorization::theme"),
  FILEABLE_TYPE_CATALOG("catalog"),
  FILEABLE_TYPE_CATEGORY("category"),
  FILEABLE_TYPE_COLLECTION("collection"),
  FILEABLE_TYPE_FURNITURE("furniture"),
  FILEABLE_TYPE_HOMEPAGE("homepage"),
  FILEABLE_TYPE_HOMEPAGE_SHORTCUTS("shortcut"),
  FILEABLE_TYPE_MARKERSET("markerset"),
  FILEABLE_TYPE_POINT_OF_INFORMATION("pointofinformation"),
  FILEABLE_TYPE_SERVER_CAPTURE("capture"),
  FILEABLE_TYPE_SHADE("shade"),
  FILEABLE_TYPE_STRUCTURE("structure"),
  FILEABLE_TYPE_THEME("theme"),
  FILEABLE_TYPE_TREND("trend");

  private final String serverValue;

  FileableType(final String serverValue) {
    // Every literal is already lowercase; lowercasing keeps that true for any added constant,
    // which the lowercased lookups rely on.
    this.serverValue = serverValue.toLowerCase();
  }

  public static FileableType safeFromValue(final String serverValue) {
    // For example "Theme" becomes "theme" and resolves to FILEABLE_TYPE_THEME, not
    // FILEABLE_TYPE_ASSEMBLY_THEME; null or unknown input throws.
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static FileableType fromValue(final String serverValue) {
    for (final FileableType fileableType : FileableType.values()) {
      if (fileableType.serverValue.equals(serverValue)) {
        return fileableType;
      }
    }
    throw new IllegalArgumentException("Unrecognized fileable type : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }
}
