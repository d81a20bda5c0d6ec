/*
 * Turns each opened home shortcut into one analytics event sent to the sink given at construction.
 * Tracking.setSink builds it, so it is reached through Tracking only once a sink exists.
 */
package com.talrerel.osmose.android.tracking;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

/**
 * Sends one event for each home shortcut opened.
 */
public final class ShortcutTracker {

    private final AnalyticsSink sink;

    ShortcutTracker(final AnalyticsSink sink) {
        this.sink = sink;
    }

    public void track(final HomePageShortcut shortcut) {
        final AnalyticsSink.AnalyticsEvent event = new AnalyticsSink.AnalyticsEvent();
        event.category = Optional.of("shortcut");
        // Locale.ROOT keeps the lowercased type name the same whatever the device locale.
        event.action = Optional.of(shortcut.type().name().toLowerCase(java.util.Locale.ROOT));
        event.label = Optional.of(String.valueOf(shortcut.categoryId));
        sink.send(event);
    }
}
