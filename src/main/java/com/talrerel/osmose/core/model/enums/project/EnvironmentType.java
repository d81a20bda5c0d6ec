package com.talrerel.osmose.core.model.enums.project;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

/**
 * Each type may require a 3D mode; NONE and ROOM_3D require none.
 */
public enum EnvironmentType {
  NONE("none", Optional.<Mode3d>absent()),
  ROOM_3D("room_3D", Optional.<Mode3d>absent()),
  SERVER_CAPTURE("server_capture", Optional.of(Mode3d.FREEZE_PRECOMPUTED)),
  USER_CAPTURE("user_capture", Optional.of(Mode3d.FREEZE)),
  WHITEPAGE_CAPTURE("white_page", Optional.of(Mode3d.FREEZE_WHITE_PAGE)),
  WHITEPAGE_DRAFT("white_page_draft", Optional.of(Mode3d.WHITEPAGE_EDITOR));
  private final String serverValue;
  private final Optional<Mode3d> required3dMode;

  EnvironmentType(String pServerValue, Optional<Mode3d> pRequired3dMode) {
    // Kept exactly as written, not lowercased, so fromValue only matches the same case, e.g.
    // "room_3D".
    serverValue = pServerValue;
    required3dMode = pRequired3dMode;
  }

  /**
   * Returns the same string that fromValue matches against.
   */
  public final String dbValue() {
    return serverValue;
  }

  public final Optional<Mode3d> required3dMode() {
    return required3dMode;
  }

  /**
   * Get a type only if a string value is recognized and not null.
   *
   * @param pServerValue Server value string.
   * @return Recognized type according to string value.
   * @throws IllegalArgumentException If serverValue is null.
   */
  public static EnvironmentType safeFromValue(String pServerValue) {
    // Matches the input against each server value regardless of case; fromValue reports a miss.
    String value = pServerValue == null ? "" : pServerValue;
    for (EnvironmentType type : EnvironmentType.values()) {
      if (type.serverValue.equalsIgnoreCase(value)) {
        return type;
      }
    }
    return fromValue(value);
  }

  /**
   * Get a type only if a string value is recognized.
   *
   * @param pServerValue Server value string.
   * @return Recognized type according to string value.
   * @throws IllegalArgumentException If no recognized state available.
   */
  public static EnvironmentType fromValue(String pServerValue) {
    for (EnvironmentType value : EnvironmentType.values()) {
      if (value.serverValue.equals(pServerValue)) {
        return value;
      }
    }
    throw new IllegalArgumentException("Unrecognized environment type : " + pServerValue);
  }
}
