package com.talrerel.osmose.core.model.enums.enums_3d;

/** 3D mode enum. */
public enum Mode3d {
  /** Mode3d_SERVER_DEFAULT constant. */
  SERVER_DEFAULT("server_default", false, false, false, false, false),

  /** Mode3d_USE_COMPANY_VALUE constant. */
  USE_COMPANY_VALUE("use_company_value", false, false, false, false, false),

  /** 3D Mode with AR capture. */
  AR("ar", false, true, false, false, false),

  /** Eraser correction. */
  ERASER("eraser", true, false, false, false, false),

  /** Exposure correction. */
  EXPOSURE_FIX("exposure_fix", true, false, false, false, false),

  /** Freeze mode. */
  FREEZE("freeze", true, false, true, false, false),

  /** Freeze mode with a precomputed screen. */
  FREEZE_PRECOMPUTED("freeze_precomputed", true, false, true, false, false),

  /** Freeze mode on a white page. */
  FREEZE_WHITE_PAGE("freeze_whitepage", true, false, true, false, false),

  /** Line Editor View. */
  LINE_EDITOR("line_editor", true, false, false, false, false),

  /** Mask Editor View. */
  MASK_EDITOR("mask_editor", true, false, false, false, false),

  /** Verticality manager. */
  VERTICALITY("verticality", true, false, true, false, false),

  /** Viewer mode. */
  VIEWER("viewer", false, false, false, false, true),

  /** White page camera mode. */
  WHITEPAGE_CAMERA("whitepage_camera", false, false, false, true, false),

  /** White page editor mode. */
  WHITEPAGE_EDITOR("whitepage_editor", true, false, false, true, false);

  /**
   * SERVER_DEFAULT and USE_COMPANY_VALUE leave every flag false.
   */
  private final String serverValue;
  private final boolean needsSpecificEnvironment;
  /**
   * In the table above, only AR sets this flag.
   */
  private final boolean usesCamera;
  private final boolean displayCapture;
  private final boolean displayWhitepageDraft;
  /**
   * In the table above, only VIEWER sets this flag.
   */
  private final boolean displayRoomConfiguration;

  /**
   * The booleans are positional and must keep this order in every constant row. For example,
   * FREEZE is (true, false, true, false, false): it needs a specific environment and displays the
   * capture, but uses no camera, shows no white-page drafts and shows no room configuration.
   */
  Mode3d(
      final String serverValue,
      final boolean needsSpecificEnvironment,
      final boolean usesCamera,
      final boolean displayCapture,
      final boolean displayWhitepageDraft,
      final boolean displayRoomConfiguration) {
    this.serverValue = serverValue.toLowerCase();
    this.needsSpecificEnvironment = needsSpecificEnvironment;
    this.usesCamera = usesCamera;
    this.displayCapture = displayCapture;
    this.displayWhitepageDraft = displayWhitepageDraft;
    this.displayRoomConfiguration = displayRoomConfiguration;
  }

  public final String serverValue() {
    return serverValue;
  }

  public final boolean needsSpecificEnvironment() {
    return needsSpecificEnvironment;
  }

  /**
   * If the modes needs to start the camera at some point, or it shouldn't be impacted ( like
   * viewer mode for example).
   */
  public final boolean useCamera() {
    return usesCamera;
  }

  public final boolean displayCapture() {
    return displayCapture;
  }

  public final boolean displayWhitepageDrafts() {
    return displayWhitepageDraft;
  }

  public final boolean displayRoomConfiguration() {
    return displayRoomConfiguration;
  }

  /**
   * Null becomes "" and then throws; unlike SortingOrder, there is no fallback mode.
   */
  public static Mode3d safeFromValue(final String mode3dValue) {
    return fromValue((mode3dValue == null ? "" : mode3dValue).toLowerCase());
  }

  /**
   * Exact, case-sensitive match against the lower-case server value; throws
   * IllegalArgumentException when unknown.
   */
  public static Mode3d fromValue(final String serverValue) {
    for (final Mode3d mode3d : Mode3d.values()) {
      if (mode3d.serverValue.equals(serverValue)) {
        return mode3d;
      }
    }
    throw new IllegalArgumentException("Unrecognized 3D mode : " + serverValue);
  }
}
