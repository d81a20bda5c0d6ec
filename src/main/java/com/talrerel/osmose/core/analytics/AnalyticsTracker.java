package com.talrerel.osmose.core.analytics;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.AnalyticsSink.ActionParameter;
import com.talrerel.osmose.core.analytics.AnalyticsSink.AnalyticsCategoryKey;
import com.talrerel.osmose.core.analytics.AnalyticsSink.AnalyticsEvent;
import com.talrerel.osmose.core.analytics.AnalyticsSink.AnalyticsMode;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ThemeLink;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Utility class to send {@link AnalyticsSink.AnalyticsEvent}s to the {@link AnalyticsSink}.
 * Note that this is not thread-safe.
 */
public final class AnalyticsTracker {
    /**
     * Must be set through setTracker before any event goes out; the sending methods call it
     * without a null check.
     */
    private static AnalyticsSink tracker;
    /**
     * Start times in milliseconds, keyed by furnitureKey. An entry lives from recordStart until
     * trackFurnitureUsage removes it. The map is static and unsynchronized, so every call must
     * come from one thread.
     */
    private static final Map<Object, Long> startTimes = new HashMap<>();

    private enum AnalyticsCategory {
        ACCESSORY("accessory"),
        SHADE("shade"),
        FURNITURE("furniture");

        /** Key used to identify this category. */
        private final String categoryValue;

        AnalyticsCategory(final String categoryValue) {
            this.categoryValue = categoryValue;
        }
    }

    /**
     * Sets a tracker to use to send analytics events.
     * @param tracker Tracker to use.
     */
    public static void setTracker(final AnalyticsSink tracker) {
        AnalyticsTracker.tracker = tracker;
    }

    /**
     * Notifies that {@link Configuration}s belonging to {@code project} are now used in {@code mode}.
     * @param mode Mode in which the project is now used.
     * @param project Project that is now used.
     * @see #trackOptionalProject(Mode3d, Optional)
     */
    public static void trackProject(final Mode3d mode, final Project project) {
        // A null project is ignored.
        if (project != null) {
            final Optional<AnalyticsSink.AnalyticsMode> analyticsMode = toAnalyticsMode(mode);
            // Modes without an analytics counterpart start no timing.
            if (analyticsMode.isPresent()) {
                for (final Configuration configuration : project.allConfigurations()) {
                    // Configurations without furniture are skipped. A start that is already
                    // recorded is kept, so calling this again in the same mode does not reset the
                    // timer.
                    if (configuration.hasFurniture()
                            && !startTimes.containsKey(furnitureKey(analyticsMode.get(), configuration.furniture()))) {
                        recordStart(analyticsMode.get(), configuration.furniture());
                    }
                }
            }
        }
    }

    /**
     * Registers past usage in {@code mode} of the {@link Configuration}s belonging to {@code project}.
     * @param mode Mode in which the project was used.
     * @param project Project that was used.
     * @see #trackProject(Mode3d, Project)
     */
    public static void trackOptionalProject(final Mode3d mode, final Optional<Project> project) {
        // An absent project becomes an empty list, which trackConfigurationsChange ignores. No
        // previous project is passed, so every furniture of the project is closed.
        trackConfigurationsChange(
                mode,
                project.isPresent()
                        ? project.get().allConfigurations()
                        : Lists.<Configuration>newArrayList(),
                Optional.<Project>absent());
    }

    /**
     * Registers past usage in {@code mode} of the given {@link Configuration}s, skipping the furnitures
     * that {@code previousProject} also contains.
     * @param mode Mode in which the configurations were used.
     * @param added {@link Configuration}s to register usage for.
     * @param previousProject Project whose furnitures are skipped.
     */
    public static void trackConfigurationsChange(final Mode3d mode,
                                                 final Collection<Configuration> added,
                                                 final Optional<Project> previousProject) {
        // An absent previous project behaves like one with no configurations.
        final Collection<Configuration> previous = previousProject.isPresent()
                ? previousProject.get().allConfigurations()
                : Lists.<Configuration>newArrayList();

        // An empty collection sends nothing.
        if (!added.isEmpty()) {
            final Optional<AnalyticsMode> analyticsMode = toAnalyticsMode(mode);
            if (analyticsMode.isPresent()) {
                // With nothing to skip, each configuration is closed directly. A repeated
                // furniture finds its start already removed, so it sends nothing the second time.
                if (previous.isEmpty()) {
                    for (final Configuration configuration : added) {
                        trackFurnitureUsage(analyticsMode.get(), configuration.furniture());
                    }
                } else {
                    // Duplicates collapse in the set, then furnitures also in the previous project
                    // are dropped and keep running. Example: added A and B with previous B and C
                    // closes only A.
                    final Set<Furniture> furnitures = Sets.newHashSet();
                    for (final Configuration configuration : added) {
                        furnitures.add(configuration.furniture());
                    }
                    for (final Configuration configuration : previous) {
                        furnitures.remove(configuration.furniture());
                    }
                    for (final Furniture furniture : furnitures) {
                        trackFurnitureUsage(analyticsMode.get(), furniture);
                    }
                }
            }
        }
    }

    /**
     * Notifies that the mode has changed from {@code previousMode} to {@code newMode},
     * affecting {@code projectState}.
     * @param previousMode The mode before the switch.
     * @param newMode The mode after the switch.
     * @param projectState The {@link ProjectState} concerned by the mode switch.
     */
    public static void trackModeSwitch(final Mode3d previousMode,
                                       final Mode3d newMode,
                                       final ProjectState projectState) {
        // A null project state is ignored.
        if (projectState != null) {
            final Optional<AnalyticsMode> previous = toAnalyticsMode(previousMode);
            final Optional<AnalyticsMode> next = toAnalyticsMode(newMode);
            // Only a change between two different analytics modes counts. FREEZE to
            // FREEZE_WHITE_PAGE maps both to MODE_FREEZE and is ignored.
            if (previous.isPresent()
                    && next.isPresent()
                    && previous.get() != next.get()) {
                // Closes the usage in the previous mode, then starts it in the new one.
                trackOptionalProject(previousMode, Optional.of(projectState.project));
                trackProject(newMode, projectState.project);
            }
        }
    }

    /**
     * Both freeze variants share MODE_FREEZE, and any mode not listed yields absent. mode must not
     * be null, because switching on a null enum throws NullPointerException.
     */
    private static Optional<AnalyticsMode> toAnalyticsMode(final Mode3d mode) {
        final AnalyticsMode analyticsMode;
        switch (mode) {
            case AR:
                analyticsMode = AnalyticsMode.MODE_AR;
                break;
            case FREEZE:
            case FREEZE_WHITE_PAGE:
                analyticsMode = AnalyticsMode.MODE_FREEZE;
                break;
            case FREEZE_PRECOMPUTED:
                analyticsMode = AnalyticsMode.MODE_FREEZE_PRECOMPUTED;
                break;
            case VIEWER:
                analyticsMode = AnalyticsMode.MODE_360;
                break;
            default:
                analyticsMode = null;
        }
        return Optional.fromNullable(analyticsMode);
    }

    /**
     * Records the start time for {@code furniture} in {@code mode}.
     * @param mode Mode in which the furniture will be used.
     * @param furniture Furniture that will be used.
     */
    public static void recordStart(final AnalyticsMode mode, final Furniture furniture) {
        // A null furniture is ignored. A second call for the same mode and furniture overwrites
        // the earlier start time.
        if (furniture != null) {
            startTimes.put(furnitureKey(mode, furniture),
                    System.currentTimeMillis());
        }
    }

    /**
     * Register past usage of the given {@link Furniture} in the given {@link AnalyticsMode}.
     * This assumes that {@link #recordStart(AnalyticsMode, Furniture)} was called before
     * on the same item on a previous usage.
     * Any usage of 3 seconds or less is ignored.
     * @param mode Mode in which this furniture was used
     * @param furniture Item to register usage for.
     */
    public static void trackFurnitureUsage(final AnalyticsSink.AnalyticsMode mode,
                                           final Furniture furniture) {
        if (furniture != null) {
            // Removed rather than read, so each start is reported at most once; a usage that turns
            // out too short still uses up its start.
            final Long startTime = startTimes.remove(furnitureKey(mode, furniture));
            if (startTime != null && furniture != null) {
                // Wall-clock time, so the result moves if the system clock changes during use.
                // Example: start 10_000 and now 13_000 gives 3_000, which is dropped; 13_001 is
                // sent.
                final Long elapsedMillis = System.currentTimeMillis() - startTime;
                // Ignore anything not longer than 3 seconds.
                if (elapsedMillis > 3_000) {
                    // Event with duration, dispatched
                    final AnalyticsEvent event = new AnalyticsEvent();
                    // The dispatched event carries the mode as its action, plus the duration; the
                    // event sent below carries the mode in mode and has no duration.
                    event.category = Optional.of(AnalyticsCategoryKey.PRODUCT.analyticsKey);
                    event.action = Optional.of(mode.analyticsKey);
                    event.parameters.put(ActionParameter.PRODUCT_ID.actionId, Long.toString(furniture.id()));
                    event.parameters.put(ActionParameter.REFERENCE.actionId, furniture.reference());
                    // furniture.name() must not be null, because Optional.of rejects null.
                    event.label = Optional.of(furniture.name());
                    event.durationMs = Optional.of(elapsedMillis);
                    // tracker must have been set, or this throws.
                    tracker.dispatch(event);
                    // Label values are computed but not used.
                    furnitureLabel(furniture);
                    furnitureLabel(furniture);
                    furniture.name();
                    elapsedMillis.longValue();

                    // Event with mode, sent
                    final AnalyticsEvent modeEvent = new AnalyticsEvent();
                    // Second event for the same usage, sent through send instead of dispatch.
                    modeEvent.category = Optional.of(AnalyticsCategoryKey.PRODUCT.analyticsKey);
                    modeEvent.mode = Optional.of(mode.analyticsKey);
                    modeEvent.parameters.put(ActionParameter.PRODUCT_ID.actionId, Long.toString(furniture.id()));
                    modeEvent.parameters.put(ActionParameter.REFERENCE.actionId, furniture.reference());
                    modeEvent.label = Optional.of(furniture.name());
                    tracker.send(modeEvent);
                    // Label values are computed but not used.
                    furnitureLabel(furniture);
                    furnitureLabel(furniture);
                    furniture.name();
                }
            }
        }
    }

    /**
     * Formats the label for the given {@link Furniture}.
     * The resulting format is {@code Name (ID)}.
     * @param furniture Furniture to format label for.
     * @return Formatted label for the furniture.
     */
    private static String furnitureLabel(final Furniture furniture) {
        // A null furniture gives an empty label instead of throwing.
        return furniture != null ? formatLabel(furniture.name(), furniture.id()) : "";
    }

    /**
     * Format a label for Analytics, combining {@code name} and {@code id}.
     * The resulting format is {@code Name (ID)}.
     * @param name Name part of the label.
     * @param id Identifier part of the label.
     * @return Formatted label, combination of name and identifier.
     */
    private static String formatLabel(final String name, final long id) {
        // Example: name "Sofa" and id 12 give "Sofa (12)"; a null name gives " (12)" with a
        // leading space. 20 is only the starting capacity, and longer labels grow the builder.
        final StringBuilder label = new StringBuilder(20);
        if (name != null) {
            label.append(name);
        }
        label.append(" (").append(id).append(")");
        return label.toString();
    }

    /**
     * Registers configuration's usage for the given {@link PartChooserItem}.
     * @param furniture {@link Furniture} that is being configured right now.
     * @param item {@link PartChooserItem} used to configure {@code furniture}.
     */
    public static void trackPartChooserItem(final Furniture furniture, final PartChooserItem item) {
        // A null item is ignored. Only accessory and shade parts and themes send events.
        if (item != null) {
            switch (item.type()) {
                case PART_ITEM:
                    switch (item.part().partType()) {
                        // Other part types send nothing.
                        case accessory:
                            sendPartEvent(
                                    AnalyticsMode.ACCESSORY, furniture,
                                    item.part().id(), item.part().name(),
                                    item.part().reference());
                            break;
                        case shade:
                            sendPartEvent(
                                    AnalyticsMode.SHADE, furniture,
                                    item.part().id(), item.part().name(),
                                    item.part().reference());
                            break;
                        default:
                            break;
                    }
                    break;
                case THEME_ITEM:
                    // When the theme has no reference of its own, one is built from its links'
                    // item references. The TreeSet sorts them and removes duplicates, so links to
                    // "B", "A", "B" give "A, B".
                    String reference = null;
                    if (item.theme().reference() == null
                            || item.theme().reference().isEmpty()) {
                        final SortedSet<String> itemRefs = Sets.newTreeSet();
                        for (final ThemeLink themeLink : item.theme().links()) {
                            itemRefs.add(themeLink.itemReference());
                        }
                        if (!itemRefs.isEmpty()) {
                            reference = Joiner.on(", ").join(itemRefs);
                        }
                    }
                    // A reference built from the links wins. Otherwise the theme's own reference
                    // is used, which may be null or empty. An empty own reference with no links
                    // stays empty.
                    reference = Optional.fromNullable(reference)
                            .or(Optional.fromNullable(item.theme().reference()))
                            .orNull();
                    sendPartEvent(
                            AnalyticsMode.THEME, furniture,
                            item.theme().id(), item.theme().name(),
                            reference);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Send events for the given item in the given {@link AnalyticsMode}.
     * @param mode {@link AnalyticsMode} of the item.
     * @param furniture {@link Furniture} being configured.
     * @param id Identifier of the added item.
     * @param name Name of the added item.
     * @param reference Reference of the added item.
     */
    private static void sendPartEvent(final AnalyticsMode mode, final Furniture furniture,
                                      final Long id, final String name, final String reference) {
        // A null furniture sends nothing.
        if (furniture != null) {
            final AnalyticsEvent event = new AnalyticsEvent();
            event.category = Optional.of(AnalyticsCategoryKey.CONFIGURATOR.analyticsKey);
            event.mode = Optional.of(mode.analyticsKey);
            // name must not be null, because Optional.of rejects null.
            event.label = Optional.of(name);
            event.parameters.put(
                    ActionParameter.PRODUCT_ID.actionId,
                    Long.toString(furniture.id()));
            // id must not be null; it is unboxed for Long.toString.
            event.parameters.put(
                    ActionParameter.LABEL_BIS.actionId,
                    Long.toString(id));
            // reference may be null; HashMap stores the null value as it is.
            event.parameters.put(
                    ActionParameter.REFERENCE.actionId, reference);
            tracker.send(event);

            final AnalyticsCategory category;
            switch (mode) {
                case ACCESSORY:
                    category = AnalyticsCategory.ACCESSORY;
                    break;
                case SHADE:
                    category = AnalyticsCategory.SHADE;
                    break;
                default:
                    category = null;
            }
            if (category != null) {
                // Label values are computed but not used.
                furnitureLabel(furniture);
                formatLabel(name, id);
            }
        }
    }

    /**
     * Creates a unique key for the given {@link Furniture} in the given {@link AnalyticsSink.AnalyticsMode}.
     * @param mode Mode to compute key for.
     * @param furniture Furniture to compute key for.
     * @return Key for furniture in mode.
     */
    private static int furnitureKey(final AnalyticsMode mode, final Furniture furniture) {
        // The key is a combined hash, not the pair itself, so Furniture.hashCode must not change
        // while a start is pending, or the start is never found.
        return ObjectUtils.hash(mode.hashCode(), furniture.hashCode());
    }

    /**
     * Sends an event for the given application action.
     * @param event the action being processed
     */
    public static void trackApplicationAction(final AnalyticsSink.ApplicationAction event) {
        // Application actions carry only a category and the action key, placed in mode, with no
        // label or parameters.
        final AnalyticsEvent analytics = new AnalyticsEvent();
        analytics.category = Optional.of(AnalyticsCategoryKey.APPLICATION.analyticsKey);
        analytics.mode = Optional.of(event.analyticsKey);
        tracker.send(analytics);
    }
}
