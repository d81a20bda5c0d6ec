/*
 * Keeps nine OneEuroFilter instances, one per axis for translation and for two rotation groups,
 * built from the static parameter triples in FilterParameters. Each setter writes the new value
 * into FilterParameters for every axis of its category, then into any live filters, then resets
 * them so they rebuild and restart from the next sample. "rotation" covers both rotation groups
 * and "translation" the translation group; any other string changes nothing, and a null one makes
 * the switch throw NullPointerException.
 */
package com.talrerel.osmose.filter;

public final class PoseFilterSet {
    /**
     * Public so callers can feed samples per axis; they stay null until initializeFilters
     * succeeds.
     */
    public OneEuroFilter translationFilterX;
    public OneEuroFilter translationFilterY;
    public OneEuroFilter translationFilterZ;
    public OneEuroFilter rotationFilterX;
    public OneEuroFilter rotationFilterY;
    public OneEuroFilter rotationFilterZ;
    public OneEuroFilter secondRotationFilterX;
    public OneEuroFilter secondRotationFilterY;
    public OneEuroFilter secondRotationFilterZ;

    public final void initializeFilters() {
        // Only the last filter created is checked. If a constructor throws, the remaining filters
        // stay null until a later call creates them all again.
        if (this.secondRotationFilterZ == null) {
            try {
                // Each triple is read as {minCutoff, beta, derivative cutoff}, matching the
                // constructor's order; a non-positive first or third entry makes that constructor
                // throw.
                this.translationFilterX = new OneEuroFilter(FilterParameters.translationX[0], FilterParameters.translationX[1], FilterParameters.translationX[2]);
                this.translationFilterY = new OneEuroFilter(FilterParameters.translationY[0], FilterParameters.translationY[1], FilterParameters.translationY[2]);
                this.translationFilterZ = new OneEuroFilter(FilterParameters.translationZ[0], FilterParameters.translationZ[1], FilterParameters.translationZ[2]);
                this.rotationFilterX = new OneEuroFilter(FilterParameters.rotationX[0], FilterParameters.rotationX[1], FilterParameters.rotationX[2]);
                this.rotationFilterY = new OneEuroFilter(FilterParameters.rotationY[0], FilterParameters.rotationY[1], FilterParameters.rotationY[2]);
                this.rotationFilterZ = new OneEuroFilter(FilterParameters.rotationZ[0], FilterParameters.rotationZ[1], FilterParameters.rotationZ[2]);
                this.secondRotationFilterX = new OneEuroFilter(FilterParameters.secondRotationX[0], FilterParameters.secondRotationX[1], FilterParameters.secondRotationX[2]);
                this.secondRotationFilterY = new OneEuroFilter(FilterParameters.secondRotationY[0], FilterParameters.secondRotationY[1], FilterParameters.secondRotationY[2]);
                this.secondRotationFilterZ = new OneEuroFilter(FilterParameters.secondRotationZ[0], FilterParameters.secondRotationZ[1], FilterParameters.secondRotationZ[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void resetFilters(OneEuroFilter... filters) {
        // Only the first three arguments are used. A null filter throws NullPointerException,
        // which is printed and, like any failure, stops the loop, so later filters keep their old
        // state.
        for (int i = 0; i < 3; ++i) {
            try {
                filters[i].reset();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

    }

    private void resetTranslationFilters() {
        resetFilters(this.translationFilterX, this.translationFilterY, this.translationFilterZ);
    }

    private void resetRotationFilters() {
        resetFilters(this.rotationFilterX, this.rotationFilterY, this.rotationFilterZ);
    }

    private void resetSecondRotationFilters() {
        resetFilters(this.secondRotationFilterX, this.secondRotationFilterY, this.secondRotationFilterZ);
    }

    /**
     * Beta is read on every filter() call, so the field writes take effect at once; the resets
     * also clear each filter's history. Each group is written only if all three of its filters
     * exist.
     */
    public final void setBeta(String category, double value) {
        switch (category) {
            case "rotation":
                FilterParameters.rotationX[1] = value;
                FilterParameters.rotationY[1] = value;
                FilterParameters.rotationZ[1] = value;
                FilterParameters.secondRotationX[1] = value;
                FilterParameters.secondRotationY[1] = value;
                FilterParameters.secondRotationZ[1] = value;

                try {
                    if (this.rotationFilterX != null && this.rotationFilterY != null && this.rotationFilterZ != null) {
                        this.rotationFilterX.beta = value;
                        this.rotationFilterY.beta = value;
                        this.rotationFilterZ.beta = value;
                    }

                    if (this.secondRotationFilterX != null && this.secondRotationFilterY != null && this.secondRotationFilterZ != null) {
                        this.secondRotationFilterX.beta = value;
                        this.secondRotationFilterY.beta = value;
                        this.secondRotationFilterZ.beta = value;
                    }

                    // Null filters fail inside resetFilters and are caught there, so this also
                    // runs before initializeFilters.
                    this.resetSecondRotationFilters();
                    this.resetRotationFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "translation":
                FilterParameters.translationX[1] = value;
                FilterParameters.translationY[1] = value;
                FilterParameters.translationZ[1] = value;

                try {
                    if (this.translationFilterX != null && this.translationFilterY != null && this.translationFilterZ != null) {
                        this.translationFilterX.beta = value;
                        this.translationFilterY.beta = value;
                        this.translationFilterZ.beta = value;
                    }

                    this.resetTranslationFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * The derivative cutoff is used only when reset() builds the speed filter, so the resets here
     * are what apply it. A non-positive value makes the first setDerivativeCutoff throw; the catch
     * prints it and skips that branch's remaining setters and resets, while FilterParameters
     * already holds the value that initializeFilters later reads.
     */
    public final void setDerivativeCutoff(String category, double value) {
        switch (category) {
            case "rotation":
                FilterParameters.rotationX[2] = value;
                FilterParameters.rotationY[2] = value;
                FilterParameters.rotationZ[2] = value;
                FilterParameters.secondRotationX[2] = value;
                FilterParameters.secondRotationY[2] = value;
                FilterParameters.secondRotationZ[2] = value;

                try {
                    if (this.rotationFilterX != null && this.rotationFilterY != null && this.rotationFilterZ != null) {
                        this.rotationFilterX.setDerivativeCutoff(value);
                        this.rotationFilterY.setDerivativeCutoff(value);
                        this.rotationFilterZ.setDerivativeCutoff(value);
                    }

                    if (this.secondRotationFilterX != null && this.secondRotationFilterY != null && this.secondRotationFilterZ != null) {
                        this.secondRotationFilterX.setDerivativeCutoff(value);
                        this.secondRotationFilterY.setDerivativeCutoff(value);
                        this.secondRotationFilterZ.setDerivativeCutoff(value);
                    }

                    this.resetSecondRotationFilters();
                    this.resetRotationFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "translation":
                FilterParameters.translationX[2] = value;
                FilterParameters.translationY[2] = value;
                FilterParameters.translationZ[2] = value;

                try {
                    if (this.translationFilterX != null && this.translationFilterY != null && this.translationFilterZ != null) {
                        this.translationFilterX.setDerivativeCutoff(value);
                        this.translationFilterY.setDerivativeCutoff(value);
                        this.translationFilterZ.setDerivativeCutoff(value);
                    }

                    this.resetTranslationFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * minCutoff is read on every filter() call and when reset() computes the initial value alpha;
     * validation and failure follow the same path as setDerivativeCutoff.
     */
    public final void setMinCutoff(String category, double value) {
        switch (category) {
            case "rotation":
                FilterParameters.rotationX[0] = value;
                FilterParameters.rotationY[0] = value;
                FilterParameters.rotationZ[0] = value;
                FilterParameters.secondRotationX[0] = value;
                FilterParameters.secondRotationY[0] = value;
                FilterParameters.secondRotationZ[0] = value;

                try {
                    if (this.rotationFilterX != null && this.rotationFilterY != null && this.rotationFilterZ != null) {
                        this.rotationFilterX.setMinCutoff(value);
                        this.rotationFilterY.setMinCutoff(value);
                        this.rotationFilterZ.setMinCutoff(value);
                    }

                    if (this.secondRotationFilterX != null && this.secondRotationFilterY != null && this.secondRotationFilterZ != null) {
                        this.secondRotationFilterX.setMinCutoff(value);
                        this.secondRotationFilterY.setMinCutoff(value);
                        this.secondRotationFilterZ.setMinCutoff(value);
                    }

                    this.resetRotationFilters();
                    this.resetSecondRotationFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "translation":
                FilterParameters.translationX[0] = value;
                FilterParameters.translationY[0] = value;
                FilterParameters.translationZ[0] = value;

                try {
                    if (this.translationFilterX != null && this.translationFilterY != null && this.translationFilterZ != null) {
                        this.translationFilterX.setMinCutoff(value);
                        this.translationFilterY.setMinCutoff(value);
                        this.translationFilterZ.setMinCutoff(value);
                    }

                    this.resetTranslationFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Mode is stored first because reset() passes FilterParameters.mode to each new SincFirFilter
     * as its window length. Filters are built first when secondRotationFilterX is null, then all
     * nine are reset.
     */
    public final void setMode(int mode) {
        FilterParameters.mode = mode;
        if (this.secondRotationFilterX == null) {
            this.initializeFilters();
        }

        this.resetTranslationFilters();
        this.resetRotationFilters();
        this.resetSecondRotationFilters();
    }
}
