package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Class of {@link Accessory}'s sub-accessories, representing their male-only {@link AssemblyLocation}s used for 
 * connecting to female {@link AssemblyLocation}s.
 */
public class AssemblyMaleLocation implements Serializable, Comparable<AssemblyMaleLocation> {

    private final long id;
    private final AssemblyTags tags;

    /**
     * Constructs a {@link AssemblyMaleLocation} with given tags.
     * A {@link AssemblyMaleLocation}'s tags are used to find compatible {@link AssemblyLocation}s.
     *
     * @param id Id of this {@link AssemblyMaleLocation} in the database.
     * @param tags List of tags to work the compatibilities with.
     */
    public AssemblyMaleLocation(
            final long id,
            final AssemblyTags tags
    ) {
        this.id = id;
        this.tags = tags;
    }

    /**
     * Returns the compatible locations whose tags are closest to the previous location's tags,
     * together with that best similarity. With no previous location, every compatible location is
     * returned with a score of 1. When none is compatible, the list is empty and the score is 0.
     */
    public final Pair<List<AssemblyLocation>, Double> bestCompatibleLocations(
            final Collection<AssemblyLocation> locations,
            final Optional<AssemblyLocation> previousLocation
    ) {
        double bestCompatibility = 0;
        final List<AssemblyLocation> bestLocations = Lists.newArrayList();
        final List<AssemblyLocation> allCompatible = allCompatibleLocations(locations);

        //If accessory was placed somewhere, we keep the compatible locations whose tags are the most similar to it.
        if (previousLocation.isPresent()) {
            for (final AssemblyLocation location : allCompatibleLocations(locations)) {
                final double compatibility = location.tags().similarityWith(previousLocation.get().tags());
                // The first candidate is always taken, even at similarity 0. A strictly higher
                // score clears the list and an equal score is added, so all ties are kept.
                // Example: scores 0.5, 0.8, 0.8 leave the last two at 0.8.
                if (bestLocations.isEmpty() || compatibility >= bestCompatibility) {
                    if (Double.compare(compatibility, bestCompatibility) != 0) {
                        bestLocations.clear();
                    }
                    bestCompatibility = compatibility;
                    bestLocations.add(location);
                }
            }
        }
        // No previous-location data ===> placing on any compatible location
        else {
            bestLocations.addAll(allCompatible);
            bestCompatibility = 1;
        }

        return new Pair<>(bestLocations, bestCompatibility);
    }

    public final List<AssemblyLocation> allCompatibleLocations(final Collection<AssemblyLocation> locations) {
        final List<AssemblyLocation> allCompatible = Lists.newArrayList();
        for (final AssemblyLocation location : locations) {
            // A location qualifies only if it is overridable and shares at least one exact tag.
            if (location.overridable() && tags.isCompatibleWith(location.tags())) {
                allCompatible.add(location);
            }
        }
        return allCompatible;
    }

    @Override
    public int hashCode() {
        // Identity is the id alone; tags play no part in hashCode, equals or compareTo.
        return ObjectUtils.hash(0, id);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        // The class check is exact, so subclass instances never equal this class.
        if (obj != null && obj.getClass() == AssemblyMaleLocation.class) {
            final AssemblyMaleLocation location = (AssemblyMaleLocation) obj;
            result = location.id == id;
        }
        return result;
    }

    @Override
    public int compareTo(final AssemblyMaleLocation location) {
        return ObjectUtils.compare(id, location.id);
    }

    @Override
    public String toString() {
        return id + " Tags : " + tags.toString();
    }
}
