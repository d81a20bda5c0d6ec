package com.talrerel.osmose.android.tracking;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AnalyticsSink;

/**
 * Android-side analytics: screens and home shortcuts, sent to the sink the application sets up.
 */
public final class Tracking {

    public static final Tracking instance = new Tracking();

    /** Absent until the analytics sink is set. */
    public Optional<ShortcutTracker> shortcutTracker = Optional.absent();
    AnalyticsSink sink;

    private Tracking() {}

    public static void setSink(final AnalyticsSink sink) {
        instance.sink = sink;
        instance.shortcutTracker = Optional.of(new ShortcutTracker(sink));
    }
}
