package com.talrerel.osmose.android.tracking;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AnalyticsSink;

import java.util.Locale;

/**
 * Sends one event each time a screen is shown.
 */
public final class ScreenTracker {

    public enum Screen {
        HOME, CATALOG, FAVORITE, CART, PROJECTS, SETTINGS, ABOUT, QRCODE
    }

    private ScreenTracker() {}

    /** Sends one event labelled with the given name; nothing is sent before the sink is set. */
    public static void trackEvent(final String label) {
        final AnalyticsSink sink = Tracking.instance.sink;
        if (sink != null) {
            final AnalyticsSink.AnalyticsEvent event = new AnalyticsSink.AnalyticsEvent();
            event.category = Optional.of("event");
            event.label = Optional.of(label);
            sink.send(event);
        }
    }

    /** Nothing is sent before the analytics sink is set. */
    public static void track(final Screen screen) {
        final AnalyticsSink sink = Tracking.instance.sink;
        if (sink != null) {
            final AnalyticsSink.AnalyticsEvent event = new AnalyticsSink.AnalyticsEvent();
            event.category = Optional.of("screen");
            event.label = Optional.of(screen.name().toLowerCase(Locale.ROOT));
            sink.send(event);
        }
    }
}
