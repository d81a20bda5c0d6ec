/*
 * Attaches targets to modifiables that have a container but no targets yet, and decides which
 * targets stay overridable from per-container override counts. It first groups the modifiables by
 * container and fileable id. It then fills a container-to-counts map from overrideCache or, for
 * uncached containers, from one override query whose results are cached back. A second query over
 * the collected fileable and container ids yields the targets. Each target is adjusted against its
 * container's counts and stored in the target map of every modifiable in its group.
 */
package com.talrerel.osmose.core.loading;

import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.functions.FileableQuery;
import com.talrerel.osmose.core.util.functions.Function2;
import com.talrerel.osmose.core.common.function.TargetReader;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class OverrideLoader {

    /**
     * Will try to find and apply overrides for required target containers.
     *
     * @param context Context.
     */
    public static void applyOverrides(final Context context) {
        final Accumulator accumulator = new Accumulator();
        FileableType fileableType = null;
        for (final Modifiable modifiable : context.modifiables) {
            // only modifiables having a container and no targets yet
            if (modifiable.containerId(context.modifiableType).isPresent()
                    && modifiable.targets(context.modifiableType).isEmpty()) {
                final Pair<FileableType, Long> fileableInfo = modifiable.getFileableInfo();
                // The fileable type of the first matching modifiable is used for the whole query;
                // the types of later ones are not checked.
                fileableType = fileableType == null ? fileableInfo.first : fileableType;
                // Ids go into sets, so repeats across modifiables are queried once.
                accumulator.fileableIds.add(modifiable.getFileableInfo().second);
                accumulator.containerIds.add(modifiable.containerId(context.modifiableType).get());

                // group the modifiables by container, then by fileable id
                ContainerGroup containerGroup = accumulator.groupsByContainer
                        .get(modifiable.containerId(context.modifiableType).get());
                if (containerGroup == null) {
                    containerGroup = new ContainerGroup();
                    accumulator.groupsByContainer
                            .put(modifiable.containerId(context.modifiableType).get(), containerGroup);
                }
                List<Modifiable> modifiables = containerGroup.modifiablesByFileableId
                        .get(fileableInfo.second);
                if (modifiables == null) {
                    modifiables = Lists.newArrayList();
                    containerGroup.modifiablesByFileableId.put(fileableInfo.second, modifiables);
                }
                modifiables.add(modifiable);
            }
        }
        // fileableType stays null only when no modifiable matched, which skips both queries.
        if (fileableType != null) { // then we have at least one modifiable to apply
            final Collection<Long> containersToFetch = Lists.newArrayList();
            final Map<Long, Map<Long, Long>> overridesMapByContainer = Maps.newHashMap();
            for (final Long containerId : accumulator.containerIds) {
                final Map<Long, Long> cachedOverrides = context.overrideCache.getIfPresent(containerId);
                if (cachedOverrides != null) {
                    overridesMapByContainer.put(containerId, cachedOverrides);
                } else {
                    containersToFetch.add(containerId);
                }
            }
            if (!containersToFetch.isEmpty()) {
                for (final Long containerId : containersToFetch) {
                    // Empty maps go in first so containers without any override row still get an
                    // entry, which is then cached and keeps them from being queried again.
                    overridesMapByContainer.put(containerId, Maps.newHashMap());
                }
                // The query receives every collected container id, cached ones included.
                PropertyCache cursor = context.overrideQuery.apply(accumulator.containerIds);
                try {
                    while (cursor.refresh()) {
                        overridesMapByContainer.get(cursor.getLong(0)).put(cursor.getLong(1),
                                cursor.getLong(2));
                    }
                    for (final Long containerId : containersToFetch) {
                        final Map<Long, Long> overrides = overridesMapByContainer.get(containerId);
                        if (overrides != null) {
                            context.overrideCache.put(containerId, overrides);
                        }
                    }
                } finally {
                    // load() runs in finally so it is called even when reading rows throws.
                    cursor.load();
                }
            }
            // The -1 sentinel forces a map lookup on the first row unless its container id is -1;
            // after that, the map is looked up again only when the container id differs from the
            // previous row.
            long latestContainerId = -1L;
            Map<Long, Long> overridesMap = Maps.newHashMapWithExpectedSize(1);
            final PropertyCache cursor = context.fileableQuery
                    .query(fileableType, accumulator.fileableIds, accumulator.containerIds);
            try {
                while (cursor.refresh()) {
                    final BaseTarget target = context.targetReader.read(cursor, context.catalog);
                    final long containerId = context.containerIdReader.apply(cursor);
                    if (latestContainerId != containerId) {
                        overridesMap = overridesMapByContainer.get(containerId);
                        latestContainerId = containerId;
                    }
                    if (target.overridable()) {
                        final Long overrideCount = overridesMap.get(target.id());
                        // A target stays overridable only with a count above 1: a count of 2 keeps
                        // it, while a count of 1 or no row clears the flag.
                        target.setOverridable(overrideCount != null && overrideCount > 1L);
                    }
                    final ContainerGroup containerGroup = accumulator.groupsByContainer.get(containerId);
                    if (containerGroup != null) {
                        final List<Modifiable> modifiables = containerGroup.modifiablesByFileableId
                                .get(context.fileableIdReader.apply(cursor));
                        if (modifiables != null) {
                            // The same target object is put into the map of every modifiable in
                            // the group, keyed by target id, so a later row with the same id
                            // replaces the earlier one.
                            for (final Modifiable modifiable : modifiables) {
                                ((Map<Long, BaseTarget>) modifiable.targets(context.modifiableType)).put(target.id(), target);
                            }
                        }
                    }

                }
            } finally {
                cursor.load();
            }
        }
    }

    /**
     * Input object for {@link #applyOverrides(Context)}.
     */
    public static final class Context {
        /**
         * Modifiables to fill; only those with a container id and empty targets for modifiableType
         * are used.
         */
        public Collection<? extends Modifiable> modifiables;
        public Catalog catalog;
        public Modifiable.ModifiableType modifiableType;
        /**
         * Container -> (Target -> OverrideCount).
         */
        public Cache<Long, Map<Long, Long>> overrideCache;
        /**
         * Creates a query to fetch overrides count for multiple containers.
         * <p>
         * Column Order: [ContainerId, TargetId, OverrideCount].
         */
        public Function2<Collection<Long>, PropertyCache> overrideQuery;
        /**
         * Called with the fileable type, fileable ids and container ids; each row must give a
         * target and, through the two readers below, its container and fileable ids.
         */
        public FileableQuery<FileableType, Collection<Long>, Collection<Long>, PropertyCache> fileableQuery;
        public TargetReader<PropertyCache, Catalog, BaseTarget> targetReader;
        /**
         * These readers take the fileable id and container id of the current row, which pick the
         * group that receives the target.
         */
        public Function2<PropertyCache, Long> fileableIdReader;
        public Function2<PropertyCache, Long> containerIdReader;
    }


    /**
     * Modifiables of one container, grouped by fileable id; several modifiables can share one
     * fileable id.
     */
    private static final class ContainerGroup {
        private final Map<Long, List<Modifiable>> modifiablesByFileableId = Maps.newHashMap();
    }


    private static final class Accumulator {
        private final Map<Long, ContainerGroup> groupsByContainer = Maps.newHashMap();
        private final Collection<Long> fileableIds = Sets.newHashSet();
        private final Collection<Long> containerIds = Sets.newHashSet();

    }
}
