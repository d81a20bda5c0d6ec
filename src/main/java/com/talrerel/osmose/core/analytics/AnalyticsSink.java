package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Receiver of analytics events. AnalyticsTracker uses dispatch only for timed product usage and
 * send for everything else.
 */
public interface AnalyticsSink {


    /**
     * Sends an event.
     * @param event Event to send.
     */
    void send(
            final AnalyticsEvent event
    );

    /**
     * Dispatches an event.
     * @param event Event to dispatch.
     */
    void dispatch(
            final AnalyticsEvent event
    );
    /**
     * Integer keys of AnalyticsEvent.parameters. Receivers see these numbers directly, so
     * renumbering changes the meaning of existing keys.
     */
    enum ActionParameter {
        PRODUCT_ID(1),
        LABEL_BIS(2),
        REFERENCE(3);

        /** Key value for analytics dict. */
        final int actionId;

        ActionParameter(final int actionId) {
            this.actionId = actionId;
        }
    }

    /** Main category of events. */
    enum AnalyticsCategoryKey {
        APPLICATION("application"),
        CONFIGURATOR("configurator"),
        PRODUCT("product");

        /** Key value for analytics dict. */
        public final String analyticsKey;

        AnalyticsCategoryKey(final String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }

    /** Use mode of events. */
    enum AnalyticsMode {
        /**
         * The strings are what events carry as mode or action, so changing one changes what is
         * reported, while the enum names stay internal.
         */
        ACCESSORY("accessory"),
        DATASHEET("datasheet"),
        MODE_360("360"),
        MODE_AR("AR"),
        MODE_FREEZE("freeze"),
        MODE_FREEZE_PRECOMPUTED("freezePrecomputed"),
        SHADE("shade"),
        THEME("theme");

        /** Key value for analytics dict. */
        final String analyticsKey;

        AnalyticsMode(final String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }

    /**
     * Type of action of the application.
     */
    enum ApplicationAction {
        CREATE_PROJECT("createProject"),
        SEND_CART("sendCart"),
        SEND_WEB_FORM("sendWebForm"),
        SEND_QUOTE("sendQuote"),
        START("start");
        /** Key value for analytics dict. */
        final String analyticsKey;

        ApplicationAction(final String analyticsKey) {
            this.analyticsKey = analyticsKey;
        }
    }

    /**
     * Mutable holder whose public fields are filled in directly. The Optional fields start absent
     * rather than null, and parameters starts empty.
     */
    final class AnalyticsEvent {
        /** Key-value pairs for extra parameters. */
        public final Map<Integer, String> parameters = Maps.newHashMap();

        /** Main mode in the application. */
        public Optional<String> mode = Optional.absent();

        /** Category of the event. */
        public Optional<String> category = Optional.absent();

        /** Label of the event. */
        public Optional<String> label = Optional.absent();

        /** Action of the event. */
        public Optional<String> action = Optional.absent();

        /**
         * Duration of the event in milliseconds.
         */
        public Optional<Long> durationMs = Optional.absent();
    }
}
