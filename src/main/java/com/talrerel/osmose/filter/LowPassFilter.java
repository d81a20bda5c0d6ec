package com.talrerel.osmose.filter;

/**
 * Exponential smoothing state of the One Euro filter: the last raw and filtered values and the
 * smoothing factor.
 */
public final class LowPassFilter {
    boolean initialized;
    double rawValue;
    double filteredValue;
    double alpha;

    public LowPassFilter(double alpha) {
        this.setAlpha(alpha);
        this.initialized = false;
    }

    final void setAlpha(double alpha) {
        this.alpha = alpha;
    }
}
