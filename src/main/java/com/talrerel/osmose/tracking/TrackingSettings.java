/*
 * Declares tracker configuration: a restart with a boolean result, numeric settings keyed by
 * category strings, and an Android Activity and listener to attach.
 */
package com.talrerel.osmose.tracking;

import android.app.Activity;

public interface TrackingSettings {
    boolean restart();

    void setLevel(int level);

    void setOffset(String category, double value);

    void setLimit(String category, double value);

    void setIterations(int iterations);

    void setParameter(String category, double value);

    void setActivity(Activity activity);

    void setRenderer(Listener listener);
}
