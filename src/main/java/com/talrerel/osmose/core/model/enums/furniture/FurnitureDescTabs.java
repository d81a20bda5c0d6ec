package com.talrerel.osmose.core.model.enums.furniture;

public enum FurnitureDescTabs {
  DIVIDER,
  DETAILS,
  DETAILS_MORE,
  FULL_DESC,
  COMMENTS,
  ALBUM;

  /**
   * Tab names as the server sends them; they differ from the outer constants, e.g. MORE_DETAILS
   * here versus DETAILS_MORE there.
   */
  public enum ServerTabs {
    ALBUM("album"),
    DETAILS("details"),
    MORE_DETAILS("more_details"),
    PRESENTATION("presentation"),
    REVIEWS("reviews");

    private final String serverValue;

    ServerTabs(String pServerValue) {
      serverValue = pServerValue.toLowerCase();
    }

    /** @return Tab server value. */
    public final String serverValue() {
      return serverValue;
    }

    /**
     * Get an enum instance from server returned Tab value.
     *
     * @param pServerValue Server returned value.
     * @return Corresponding enum.
     */
    public static ServerTabs fromValue(String pServerValue) {
      // Null is treated as empty, so it matches nothing and throws. Unlike the other lookups in
      // these files, matching here ignores case.
      String value = pServerValue == null ? "" : pServerValue;
      for (ServerTabs furnitureDescTab : ServerTabs.values()) {
        if (furnitureDescTab.serverValue.equalsIgnoreCase(value)) {
          return furnitureDescTab;
        }
      }

      throw new IllegalArgumentException(
          "Unrecognized furniture description tab : " + value);
    }
  }
}
