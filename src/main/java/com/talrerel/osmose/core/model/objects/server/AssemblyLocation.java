package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A {@link AssemblyLocation} object represents a location where to insert an accessory through the accessory tree.
 * {AssemblyLocation} on server-side are sortable and can be compared.
 */
public class AssemblyLocation extends BaseTarget {

    /**
     * Condition for {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}'s zones to use this {@link AssemblyLocation}.
     */
    private final Optional<String> zonesGuidance;

    /**
     * Tab under which {@link BaseTheme}s should appear.
     */
    private final Optional<String> locationTab;

    /**
     * Tab under which {@link com.talrerel.osmose.core.model.objects.runtime.Zone}s this {@link AssemblyLocation} is suitable for should appear.
     */
    private final Optional<String> zonesTab;

    /**
     * Unique internal identifier of this {@link AssemblyLocation} across all platforms.
     */
    private final String internalId;

    /**
     * Specifies if an {@link Accessory} should be automatically added to {@link AssemblyLocation}s on {@link BaseTheme}'s load.
     */
    private final boolean autoAddOnTheme;

    /**
     * Whether an {@link Accessory} placed on this {@link AssemblyLocation} should be removable or not.
     */
    private final boolean removable;

    /**
     * Whether an {@link Accessory} placed on this {@link AssemblyLocation} should be rotatable or not.
     */
    private final boolean rotatable;

    /**
     * When moving an {@link Accessory} placed on this {@link AssemblyLocation}, whether the rotation it applied to
     * it should be passed on to the children of its {@link AssemblyLocation}.
     *
     * Defaults to {@code false}.
     */
    private final boolean allowParentRotation;

    /**
     * Tags for finding compatibilities with male locations ({@link AssemblyMaleLocation}s).
     */
    private final AssemblyTags tags;

    /**
     * Creates a new {@link AssemblyLocation} with the specified information.
     * <p/>
     *
     * @param data Temporary data for that {@link AssemblyLocation}'s specific information.
     */
    public AssemblyLocation(final LocationTempData data) {
        // The BaseTarget part (id, name, position, overridable flag, catalog) is read from the
        // same data object, so data must carry both the base fields and the location-specific
        // ones.
        super(data);
        // Every field is stored as given, with no null check. Callers must set each Optional, even
        // to absent, because a null here reaches the getters unchanged.
        zonesGuidance = data.zonesGuidance;
        locationTab = data.locationTab;
        zonesTab = data.zonesTab;
        internalId = data.internalId;
        autoAddOnTheme = data.autoAddOnTheme;
        removable = data.removable;
        rotatable = data.rotatable;
        allowParentRotation = data.allowParentRotation;
        tags = data.tags;
    }

    public final Optional<String> zonesGuidance() {
        return zonesGuidance;
    }

    public final Optional<String> locationTab() {
        return locationTab;
    }

    public final Optional<String> zonesTab() {
        return zonesTab;
    }

    public final String internalId() {
        return internalId;
    }

    public final boolean autoAddOnTheme() {
        return autoAddOnTheme;
    }

    public final boolean isRemovable() {
        return removable;
    }

    public final boolean isRotatable() {
        return rotatable;
    }

    public final boolean allowParentRotation() {
        return allowParentRotation;
    }

    public final AssemblyTags tags() {
        return tags;
    }

    /**
     * BaseTarget's tag filter uses this. A location is kept only when the requested strings
     * contain its internal id exactly, with case counted.
     */
    @Override
    public boolean matches(final List<String> strings) {
        return strings.contains(internalId);
    }

    /**
     * The catalog's ItemSorting holds one order per kind of item. BaseTarget caches the value
     * returned here.
     */
    @Override
    protected SortingOrder sortingOrder(final ItemSorting itemSorting) {
        return itemSorting.assemblyLocations;
    }

    @Override
    public String toString() {
        return super.toString() + " Internal id : " + internalId;
    }

    /**
     * @param locations Overridable {@link AssemblyLocation}s.
     * @param targets {@link PartInstance.PartTarget}s to {@link AssemblyLocation}s.
     * @return A {@link Map} forming an association between {@link AssemblyLocation}'s id and {@link PartInstance.PartTarget}s.
     */
    public static Map<Long, PartInstance.PartTarget> filterOverridableTargets(
            final Collection<AssemblyLocation> locations,
            final Collection<PartInstance.PartTarget> targets
    ) {
        // The result maps each given location's id to the part target aimed at that location.
        final Map<Long, PartInstance.PartTarget> locationsForPart = Maps.newHashMap();
        // Keyed by the internal id of the targeted location
        final Map<String, PartInstance.PartTarget> targetsById =
                Maps.newHashMapWithExpectedSize(targets.size());

        // Targets are indexed by the internal id they aim at. When two targets share that key, the
        // later one in iteration order wins.
        for (final PartInstance.PartTarget partTarget : targets) {
            targetsById.put(partTarget.targetForCompatibility(), partTarget);
        }
        // Every given location gets an entry, with no overridable check here, so the caller
        // chooses which locations to pass. A location that no target aims at gets null from the
        // lookup. Example: targets keyed "A" and "B" with locations 7 ("A") and 9 ("C") give {7 →
        // target A, 9 → null}. If two locations share an id, only the last is kept.
        for (final AssemblyLocation targetLocation : locations) {
            locationsForPart.put(
                    targetLocation.id(),
                    targetsById.get(targetLocation.internalId)
            );
        }

        return locationsForPart;
    }

    /**
     * Temporary data about an {@link AssemblyLocation}.
     * Used at object creation's time.
     */
    public static final class LocationTempData extends BaseTarget.TargetTempData {

        /**
         * Condition for {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}'s zones to use this {@link AssemblyLocation}.
         */
        public Optional<String> zonesGuidance;

        /**
         * Tab under which {@link BaseTheme}s should appear.
         */
        public Optional<String> locationTab;

        /**
         * Tab under which {@link com.talrerel.osmose.core.model.objects.runtime.Zone}s this {@link AssemblyLocation} is suitable for should appear.
         */
        public Optional<String> zonesTab;

        /**
         * Unique internal identifier of this {@link AssemblyLocation} across all platforms.
         */
        public String internalId;

        /**
         * Specifies if an {@link Accessory} should be automatically added to {@link AssemblyLocation}s on {@link BaseTheme}'s load.
         */
        public boolean autoAddOnTheme;

        /**
         * Whether an {@link Accessory} placed on this {@link AssemblyLocation} should be removable or not.
         */
        public boolean removable;

        /**
         * Whether an {@link Accessory} placed on this {@link AssemblyLocation} should be rotatable or not.
         */
        public boolean rotatable;

        /**
         * When moving an {@link Accessory} placed on this {@link AssemblyLocation}, whether the rotation it applied to
         * it should be passed on to the children of its {@link AssemblyLocation}.
         *
         * Defaults to {@code false}.
         */
        public boolean allowParentRotation;

        /**
         * Tags for finding compatibilities with male locations ({@link AssemblyMaleLocation}s).
         */
        public AssemblyTags tags;

    }
}
