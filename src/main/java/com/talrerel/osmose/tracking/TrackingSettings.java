package com.talrerel.osmose.tracking;

/**
 * Configuration side of a tracker; category-keyed setters take a name and value.
 */
public interface TrackingSettings {
    boolean isReady();

    void setLevel(int level);

    void setOffset(String category, double value);

    void setLimit(String category, double value);

    void setIterations(int iterations);

    void setParameter(String category, double value);

    void setValue(Object value);

    void setStability(Listener listener);
}
