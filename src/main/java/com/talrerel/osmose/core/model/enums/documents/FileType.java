/*
 * Translates server file-type strings to constants and back. The wire strings do not always follow
 * the constant names: MARKSET_XML is "xmlfile" and MARKERSET_DAT is "datfile".
 */
package com.talrerel.osmose.core.model.enums.documents;

/** File type enum. */
public enum FileType {
  /** FileType_ANCHOR constant. */
  ANCHOR("anchor"),

  /** FileType_CATALOG_BACKGROUND constant. */
  CATALOG_BACKGROUND("catalogbackground"),

  /** FileType_MARKSET_XML constant. */
  MARKSET_XML("xmlfile"),

  /** FileType_MARKERSET_DAT constant. */
  MARKERSET_DAT("datfile"),

  /** FileType_MODEL constant. */
  MODEL("model"),

  /** FileType_PARAM constant. */
  PARAM("param"),

  /** FileType_PHOTO constant. */
  PHOTO("photo"),

  /** FileType_TEXTURE constant. */
  TEXTURE("texture"),

  /** FileType_TTF constant. */
  TTF("ttf");

  private final String serverValue;

  FileType(final String serverValue) {
    this.serverValue = serverValue.toLowerCase();
  }

  public static FileType safeFromValue(final String serverValue) {
    // Lowercases before the exact match, so "TTF" resolves to TTF; null becomes "", matches
    // nothing, and throws like any unknown value.
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static FileType fromValue(final String serverValue) {
    for (final FileType fileType : FileType.values()) {
      if (fileType.serverValue.equals(serverValue)) {
        return fileType;
      }
    }
    // This reaches callers of both lookups, since no default constant exists.
    throw new IllegalArgumentException("Unrecognized file type : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }
}
