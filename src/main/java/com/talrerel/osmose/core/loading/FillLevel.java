/*
 * Four loading levels, each setting three flags for whether options, construction data and other
 * data are filled; ALL sets every flag and NOTHING none.
 */
package com.talrerel.osmose.core.loading;

public enum FillLevel {

    ALL (true, true, true),
    CONSTRUCTION_ONLY (false, true, false),
    NO_OPTIONS(false, true, true),
    NOTHING(false, false, false);

    public final boolean fillOptions;
    public final boolean fillConstructionData;
    public final boolean fillOther;

    FillLevel(final boolean fillOptions, final boolean fillConstructionData, final boolean fillOther) {
        this.fillOptions = fillOptions;
        this.fillConstructionData = fillConstructionData;
        this.fillOther = fillOther;
    }
}
