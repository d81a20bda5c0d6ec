package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base class for {@link AssemblyLocation} and {@link FurnitureStructure.Target}.
 */
public abstract class BaseTarget
        implements ItemSorting.Sortable,
        Serializable,
        Comparable<BaseTarget> {

    /**
     * Cache for the sorting order.
     */
    private SortingOrder cachedSorting;
    /**
     * Unique, platform-wide identifier of the {@link BaseTarget}.
     */
    private final long id;
    /**
     * Name of the {@link BaseTarget}.
     */
    private final String name;
    /**
     * Condition for {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}'s zones to use this {@link BaseTarget}.
     */
    private final Optional<String> guidance;
    /**
     * Position on the accessory tree menu where to place the {@link BaseTarget}.
     */
    private final long position;
    /**
     * Specifies whether or not this can be overridden in the current {@link com.talrerel.osmose.core.model.objects.server.config.Configurator}'s program.
     */
    private boolean overridable;
    /**
     * Specifies if a {@link BaseTarget} should be accessible via {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}'s search.
     */
    private final boolean filterable;
    /**
     * If a {@link com.talrerel.osmose.core.model.objects.runtime.Accessory} is placed on a {@link BaseTarget}
     * with this property, it will be added to all new {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}
     * (for a floor for instance).
     */
    private final boolean autoApplyEverywhere;
    /**
     * {@link Catalog} linked to the {@link BaseTarget}.
     */
    private final Catalog catalog;

    /**
     * Creates a new {@link BaseTarget} with the information specified.
     *
     * @param baseData The base data to collect in order to create the {@link BaseTarget} object.
     */
    public BaseTarget(final TargetTempData baseData) {
        id = baseData.id;
        name = baseData.name;
        guidance = baseData.guidance;
        position = baseData.position;
        // overridable is the only field that can change after construction, through
        // setOverridable. It plays no part in equals or hashCode.
        overridable = baseData.overridable;
        filterable = baseData.filterable;
        autoApplyEverywhere = baseData.autoApplyEverywhere;
        catalog = baseData.catalog;
    }

    public final long id() {
        return id;
    }

    public final String name() {
        return name;
    }

    public final Optional<String> guidance() {
        return guidance;
    }

    public final boolean filterable() {
        return filterable;
    }

    public final boolean overridable() {
        return overridable;
    }

    public final void setOverridable(final boolean overridable) {
        this.overridable = overridable;
    }

    public final boolean autoApplyEverywhere() {
        return autoApplyEverywhere;
    }

    /**
     * Get the {@link BaseTarget}s contained in the {@code map}.
     * If {@code allowedToOverride} is false, only the overridable {@link BaseTarget}s will be returned.
     *
     * @param map               {@link Map} of {@link BaseTarget}s.
     * @param allowedToOverride Specifies if the non-overridable ones should be kept too.
     * @param <T>               Type of {@link BaseTarget}s.
     * @param tags              Tags by which to filter the {@link BaseTarget}.
     * @return The matching {@link BaseTarget}s.
     */
    private static <T extends BaseTarget> Collection<T> targetsInternal(
            final Map<Long, T> map,
            final boolean allowedToOverride,
            final String... tags
    ) {
        final Collection<T> targets = Lists.newArrayList();
        // Giving no tags means no tag filter. When tags are given, the list is handed to each
        // subclass's matches.
        final List<String> tagList = Lists.newArrayList(tags);

        for (final T targetLocation : map.values()) {
            // With allowedToOverride, every target passes the first test. Results keep the map's
            // value iteration order.
            if (
                    (allowedToOverride || targetLocation.overridable()) &&
                            (tagList.isEmpty() || targetLocation.matches(tagList))) {
                targets.add(targetLocation);
            }
        }
        return targets;
    }


    /**
     * Get the {@link BaseTarget}s in the {@link Map}.
     *
     * @param map   A {@link Map} of id-keyed {@link BaseTarget}s.
     * @param tags  Tags by which to filter the {@link BaseTarget}.
     * @param <T>   Type of {@link BaseTarget}.
     * @return For all the {@link BaseTarget} inside the {@link Map}, returns only the
     * overridable ones.
     */
    public static <T extends BaseTarget> Collection<T> overridableTargets(final Map<Long, T> map, final String ... tags) {
        // Keeps only overridable targets, and when tags are given, only those that also match
        // them.
        return targetsInternal(map, false, tags);
    }

    /**
     * Get the {@link BaseTarget}s in the {@link Map}.
     *
     * @param map   A {@link Map} of id-keyed {@link FurnitureStructure.Target}s.
     * @param tags  Tags by which to filter the {@link BaseTarget}.
     * @param <T>   Type of {@link BaseTarget}.
     * @return All the {@link FurnitureStructure.Target}s inside the {@link Map}, both the overridable and the unoverridable ones.
     */
    public static <T extends BaseTarget> Collection<T> targets(final Map<Long, T> map, final String ... tags) {
        // Keeps every target, filtered only by tags when tags are given.
        return targetsInternal(map, true, tags);
    }

    /* Sortable */

    @Override
    public long sortingPosition() {
        return position;
    }

    @Override
    public String sortingFamily() {
        // The constant family and price make those sort keys always tie, so compareTo falls back
        // on the ids.
        return "";  //No family on BaseTarget
    }

    @Override
    public String sortingName() {
        return name;
    }

    @Override
    public BigDecimal sortingPrice() {
        return BigDecimal.ZERO; //No price on BaseTarget
    }

    /**
     * Gets the {@link SortingOrder} used by the current {@link BaseTarget} to order
     * a {@link List} of {@link BaseTarget}.
     *
     * @param itemSorting The {@link ItemSorting} object containing the function of ordering.
     * @return When it exists, the function of ordering used by the {@link BaseTarget}.
     */
    protected abstract SortingOrder sortingOrder(ItemSorting itemSorting);

    /**
     * Find a function of ordering according to the criteria used.
     *
     * @return A function of ordering according to the criteria used, or {@link SortingOrder#NAME_ASC} if none.
     */
    private SortingOrder sortingOrderInternal() {
        // catalog must be non-null by the first comparison. Because the catalog is final, the
        // order is cached for the target's lifetime. A null result is requested again on each
        // call, and NAME_ASC is used meanwhile.
        if (cachedSorting == null) {
            cachedSorting = sortingOrder(catalog.sorting());
        }
        return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(0, id);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality needs the exact class and the id. A location and a structure target with the
        // same id are not equal, and toggling overridable keeps a target's place in hash-based
        // collections.
        return obj != null && obj.getClass().equals(getClass()) && ((BaseTarget) obj).id == id;
    }

    /**
     * Equal ids compare as 0, matching equals within one class. Different ids follow the catalog
     * order, with ties broken by id so distinct targets never compare as 0. Example: two targets
     * named "Top" with ids 3 and 8 under NAME_ASC tie on name, so 3 comes first.
     */
    @Override
    public int compareTo(final BaseTarget another) {
        final int idComparison = ObjectUtils.compare(id, another.id);
        int result = idComparison;
        if (idComparison != 0) {
            result = ItemSorting.compare(this, another, sortingOrderInternal());
            if (result == 0) {
                // Same sorting rank: fall back on the ids
                result = idComparison;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name + (overridable ? " is overridable" : " not overridable") + " (" + id + ")";
    }

    /**
     * Each subclass decides which identifier the requested strings are checked against;
     * AssemblyLocation uses its internal id.
     */
    public abstract boolean matches(List<String> targetInternalIds);

    /**
     * Temporary data about a {@link BaseTarget}.
     * Used at object creation's time.
     * When extending {@link BaseTarget}, extend this class and add your specific information here.
     */
    public static class TargetTempData {

        /**
         * Unique id of ths {@link BaseTarget} on the platform.
         */
        public long id;

        /**
         * Name of this {@link BaseTarget} on the platform.
         */
        public String name;

        /**
         * Condition for {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}'s zones to use this {@link BaseTarget}.
         */
        public Optional<String> guidance;

        /**
         * Position of the {@link BaseTarget} in the {@link FurnitureStructure}'s menu.
         */
        public long position;

        /**
         * Whether the {@link BaseTarget} can be overriden in the current menu or not.
         */
        public boolean overridable;

        /**
         * Whether the {@link BaseTarget} can be selected within the {@link FurnitureStructure} or not.
         */
        public boolean filterable;

        /**
         * Whether an {@link Accessory} placed on the {@link BaseTarget} should be automatically applied to all {@link Configuration} or not.
         */
        public boolean autoApplyEverywhere;

        /**
         * The {@link Catalog} foreign key for that {@link BaseTarget}.
         */
        public Catalog catalog;
    }
}
