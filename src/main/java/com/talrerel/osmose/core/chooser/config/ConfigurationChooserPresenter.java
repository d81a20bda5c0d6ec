/*
 * Implements the chooser repository that turns a picked point of interest or the whole project
 * into a request, expands the request into a SelectionGroup of part locations, and loads
 * accessories, shades or themes for that group as chooser sections with search items. A usual flow
 * is shadeRequestForPoi or getShades to build the request, then loadTargets, loadShades or
 * themeTitleChoice to build the group, then mapTargetsToChoices, loadShadeChoices or
 * loadThemeChoices to fetch items, and finally applyItemChange when the user picks one. Loading
 * runs through RxJava flowables on the io scheduler, and every choice list passes through
 * mapToResult to become SearchResults. The package-private dataSource field supplies displayed
 * parts, saved search values and the current state, and must hold a presenter before the methods
 * that read it are called.
 */
package com.talrerel.osmose.core.chooser.config;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.AccessoryLoader;
import com.talrerel.osmose.core.loaders.ShadeLoader;
import com.talrerel.osmose.core.loaders.ThemeLoader;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemSeparator;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.ServerTagBase;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.functions.Function2;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ChooserEntry;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ConfigurationRequest;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.PartSelection;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.SearchResults;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.SelectionGroup;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ShadeRequest;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import io.reactivex.functions.Predicate;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own besides dataSource; every request, group and section it builds is a
 * fresh object returned to the caller.
 */
public final class ConfigurationChooserPresenter implements ConfigurationRepository {

    /**
     * Builds a base request with createChoiceBase, then picks a ShadeMode from the render mode,
     * the furniture's shade and accessory configs and the POI's tag and category lists. For
     * example, a SHADE pick with configurable shades and non-configurable accessories but with
     * tags ends in BOTH-free territory: accessory stays true, noDress stays false, and the else-if
     * branch returns a shade-only request. An early return with ACCESSORY_SHADES happens only when
     * an accessory already sits at the picked location.
     */
    @Override public final ShadeRequest shadeRequestForPoi(
        final PoiPicker.PoiInfo info, final Configuration configuration
    ) {
        final ShadeRequest shadeRequest = createChoiceBase(configuration, info);
        final AccessoryConfig config = configuration.furniture().accessoryConfig();
        // noDress starts true when the furniture's shades cannot be configured; accessory starts
        // true so SHADE mode always allows the accessory lookup further down.
        boolean noDress = !configuration.furniture().shadeConfig().isConfigurable;
        boolean accessory = true;

        // ADD and REPLACE always turn dressing off; they and POI_CLASSIC allow the accessory
        // lookup only when accessories are not configurable, while SHADE keeps both starting
        // values.
        switch (info.renderMode) {
            case ADD:
            case REPLACE: {
                accessory = !config.isConfigurable;
                noDress = true;
                break;
            }
            case SHADE: {
                break;
            }
            case POI_CLASSIC: {
                accessory = !config.isConfigurable;
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported config point mode : " + info.renderMode);
        }
        // A POI without tags or categories skips all accessory handling and gets a fresh
        // shade-only request, dropping the base built above.
        if (info.categories.isEmpty() || info.tags.isEmpty()) {
            return shadeRequest(info, configuration);
        } else {
            // Tags and categories are parallel lists paired by index, so equal sizes are a
            // precondition.
            if (info.tags.size() != info.categories.size()) {
                throw new IllegalArgumentException("Cannot process location ids and names : different list size");
            }

            // Old accessory system only: each tag is paired with its category and the pairs are
            // sorted by category, so loadTargets later emits one selection per pair in that order;
            // tags [t1, t2] with categories ["b", "a"] give pairs (t2, a), (t1, b).
            if (!config.useNewSystem) {
                final List<Pair<String, String>> pairs = Lists.newArrayList();
                for (int i = 0; i < info.tags.size(); i++) {
                    pairs.add(new Pair<>(info.tags.get(i), info.categories.get(i)));
                }
                Collections.sort(pairs, (left, right) -> ObjectUtils.compare(left.second, right.second));
                shadeRequest.request.pairs.addAll(pairs);
            }

            if (config.isConfigurable) {
                // The existing-accessory check runs only for the new system and only when dressing
                // is still allowed.
                if (config.useNewSystem && !noDress) {
                    final boolean accessorySelection;

                    // We force shade only if the furniture supports shades.
                    switch (shadeRequest.request.targetKind) {
                        case ACCESSORY: {
                            final Accessory accessoryPayload = (Accessory) shadeRequest.request.payload;
                            accessorySelection = accessoryPayload.overridableTargets(
                                    Modifiable.ModifiableType.ACCESSORIES,
                                    ObjectUtils.toStringArray(shadeRequest.request.targetsForCompatibility())).isEmpty();
                            break;
                        }
                        case STRUCTURE: {
                            final Structure structurePayload = (Structure) shadeRequest.request.payload;
                            accessorySelection = structurePayload.overridableTargets(
                                Modifiable.ModifiableType.ACCESSORIES,
                                ObjectUtils.toStringArray(shadeRequest.request.targetsForCompatibility())
                            ).isEmpty();
                            break;
                        }
                        // createChoiceBase sets only STRUCTURE or ACCESSORY, so this branch is not
                        // reached from this method.
                        default:
                            accessorySelection = false;
                    }

                    // Only the first accessory found on the picked location is used; its own
                    // request, built by accessoryChoice with the POI item id as previous id,
                    // replaces the base request.
                    if (accessorySelection || accessory) {
                        final List<Accessory> locationAcc = configuration.accessoriesOnLocation(
                                shadeRequest.request.startIndex, shadeRequest.request.targets
                        );
                        final Optional<Accessory> lastOne = locationAcc.isEmpty() ? Optional.<Accessory>absent() : Optional.of(locationAcc.get(0));

                        if (lastOne.isPresent()) {
                            shadeRequest.mode = ShadeRequest.ShadeMode.ACCESSORY_SHADES;
                            shadeRequest.request = accessoryChoice(lastOne.get(), shadeRequest.request.accessoryIds.get(0));
                            return shadeRequest;
                        }
                    }
                }
                // Configurable accessories without a prior accessory: ACCESSORIES alone when
                // dressing is off, otherwise accessories and shades together.
                shadeRequest.mode = noDress ? ShadeRequest.ShadeMode.ACCESSORIES : ShadeRequest.ShadeMode.BOTH;
            } else if (!noDress) {
                // Accessories are not configurable but shades are, so only shades are offered.
                return shadeRequest(info, configuration);
            } else {
                shadeRequest.mode = ShadeRequest.ShadeMode.ACCESSORIES;
            }
        }
        return shadeRequest;
    }

    /**
     * Returns a fresh base request in shade-only mode, choosing structure shades when the base
     * targets the structure and accessory shades otherwise.
     */
    private static ShadeRequest shadeRequest(
        final PoiPicker.PoiInfo info, final Configuration configuration
    ) {
        final ShadeRequest shadeRequest = createChoiceBase(configuration, info);
        shadeRequest.mode = ShadeRequest.ShadeMode.ACCESSORY_SHADES;
        if (shadeRequest.request.targetKind == ConfigurationRequest.TargetKind.STRUCTURE) {
            shadeRequest.mode = ShadeRequest.ShadeMode.STRUCTURE_SHADES;
        }
        return shadeRequest;
    }

    /**
     * Fills the request shared by both request builders from the POI: startIndex is the parent
     * instance id, payload and targetKind follow from whether that id is -1, and targets come from
     * the highlighted flag and the tags.
     */
    private static ShadeRequest createChoiceBase(
        final Configuration configuration, final PoiPicker.PoiInfo info
    ) {
        final ShadeRequest shadeRequest = new ShadeRequest();
        shadeRequest.request.startIndex = info.parentId;
        // A parent id of -1 marks a pick on the furniture's structure rather than on a placed
        // accessory.
        final boolean structure = shadeRequest.request.startIndex == -1;
        final Structure structureItem = configuration.structure();
        // For a non-structure pick the Optional from accessoryForInstanceId is unwrapped with
        // get(), so the parent id must match an accessory of this configuration.
        final Accessory lastAccessory =
            structure
                ? null
                : configuration.accessoryForInstanceId(shadeRequest.request.startIndex).get();
        shadeRequest.request.accessoryIds = Lists.newArrayList(info.itemId);
        shadeRequest.request.payload =
                structure
                        ? structureItem
                        :
                lastAccessory;
        // Structure picks start at level 0; accessory picks start at the level of the accessory's
        // own location.
        shadeRequest.request.endIndex =
                structure
                        ? 0
                        :
                lastAccessory.relationship().location().level;
        shadeRequest.request.targetKind =
                structure
                        ? ConfigurationRequest.TargetKind.STRUCTURE
                        :
                ConfigurationRequest.TargetKind.ACCESSORY;
        shadeRequest.request.targets.addAll(PartInstance.PartTarget.from(info.highlighted, info.tags));
        // dirty mirrors highlighted so loadTargets can rebuild matching part targets from the same
        // flag.
        shadeRequest.request.dirty = info.highlighted;
        return shadeRequest;
    }

    /**
     * Collects every emitted section, keeps those that have items or a header as ChooserEntry
     * objects in emission order, and passes the parts of every targeted section, kept or not, to
     * the side-tag function that builds the search items. A section with a target but no items and
     * no header is dropped from the entries while its parts still reach the search items.
     */
    private static Single<SearchResults> mapToResult(
            final io.reactivex.Flowable<ChooserSection> input,
            final Function2<List<PartInstance>, List<SearchItem>> sideTagBuilderFunction
    ) {
        return input.toList().map(
                sections-> {
                    final List<ChooserEntry> entries = Lists.newArrayList();
                    final List<PartInstance> instances = Lists.newArrayList();
                    for (final ChooserSection section : sections) {
                        if (!section.items.isEmpty() || section.header.isPresent()) {
                            entries.add(new ChooserEntry(section.target, section.header, section.items));
                        }
                        if (section.target.isPresent()) {
                            instances.addAll(section.target.get().parts);
                        }
                    }
                    return new SearchResults(entries, sideTagBuilderFunction.apply(instances));
                }
        );
    }

    /**
     * Targets every configuration of the project at once: one accessory id per configuration, in
     * project order, with THEMES mode; an empty project gives an empty id list.
     */
    @Override public final ShadeRequest getShades() {
        final ShadeRequest shadeRequest = new ShadeRequest();
        shadeRequest.request.targetKind = ConfigurationRequest.TargetKind.CONFIGURATION;
        final List<Configuration> configurations = ProjectState.currentConfigurations();
        shadeRequest.request.accessoryIds = Lists.newArrayListWithCapacity(configurations.size());
        for (final Configuration conf : configurations) {
            shadeRequest.request.accessoryIds.add(conf.instanceId());
        }
        shadeRequest.mode = ShadeRequest.ShadeMode.THEMES;
        return shadeRequest;
    }

    /**
     * startIndex is the accessory's relationship id and endIndex its location level, so a later
     * loadTargets places new parts one level below this accessory.
     */
    @Override public final ConfigurationRequest accessoryChoice(
        final Accessory accessory, final long previousId
    ) {
        final ConfigurationRequest request = new ConfigurationRequest();
        request.targetKind = ConfigurationRequest.TargetKind.ACCESSORY;
        request.payload = accessory;
        request.endIndex = accessory.relationship().location().level;
        request.startIndex = accessory.relationship().id();
        request.accessoryIds = Lists.newArrayList(previousId);
        return request;
    }

    /**
     * Records the pick in analytics, applies it to the configuration, then hands it to
     * dataSource.addItem together with forbidden target ids and rejected instances. A shade is
     * applied to the theme instance at its compatibility target; an accessory goes through the
     * assembly theme, and every other instance in the selection list becomes rejected with its
     * target id forbidden. Theme items are recorded without being applied here.
     */
    @Override public final void applyItemChange(
        final PartChooserItem item,
        final List<PartSelection> selectionList,
        final Configuration configuration
    ) {
        // Shade and theme items keep these empty lists, so addItem receives nothing forbidden or
        // rejected for them.
        Pair<List<Long>, List<PartInstance>> apply = new Pair<>(Collections.<Long>emptyList(), Collections.<PartInstance>emptyList());
        AnalyticsTracker.trackPartChooserItem(configuration.furniture(),item);
        switch (item.type()) {
            case PART_ITEM: {
                switch (item.part().partType()) {
                    case shade: {
                        configuration.themeInstance().applyItem(
                                BaseThemeInstance.ThemeItem.of(item.part()),
                                item.part().relationship().compatibility().targetId
                        );
                        break;
                    }
                    case accessory: {
                        final boolean hasApplied = configuration.assemblyThemeInstance().applyAccessory(
                                (Accessory) item.part(), configuration
                        );
                        final List<Long> forbidden = Lists.newArrayList();
                        // Capacity is only a starting size; several parts per selection simply
                        // grow the list.
                        final List<PartInstance> rejected = Lists.newArrayListWithCapacity(selectionList.size());
                        for (final PartSelection selection : selectionList) {
                            for (final PartInstance instance : selection.parts) {

                                // The picked accessory's own relationship is skipped, so only
                                // competing instances end up forbidden and rejected.
                                if (!item.part().relationship().equals(instance)) {
                                    // Targets are cleared only when applyAccessory reported that
                                    // the accessory was applied; the id is forbidden either way.
                                    if (hasApplied) {
                                        configuration.assemblyThemeInstance().clearTarget(
                                                instance.compatibility().targetId
                                        );
                                    }
                                    forbidden.add(instance.compatibility().targetId);
                                    rejected.add(instance);
                                }
                            }

                        }
                        apply = new Pair<>(forbidden, rejected);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unsupported part type " + item.part().partType());
                }
                dataSource.addItem(configuration.instanceId(), item, apply.first, apply.second);
                break;
            }
            case THEME_ITEM:
                dataSource.addItem(configuration.instanceId(), item, apply.first, apply.second);
                break;
            default:
                throw new IllegalArgumentException("Unsupported item type " + item.type());
        }
    }

    /**
     * Applies the same item and the same selection list to each configuration in list order, one
     * applyItemChange call, and so one analytics event, per configuration.
     */
    @Override public final void applyItemToAll(
            final PartChooserItem item,
            final List<PartSelection> selectionList,
            final List<Configuration> configurations
    ) {
        for (final Configuration configuration : configurations) {
            applyItemChange(item, selectionList, configuration);
        }
    }

    /**
     * Turns a request into a SelectionGroup of part locations one level below the request's end
     * level. The old accessory system builds one selection per sorted tag and category pair
     * synchronously; the new system lazily emits one selection per overridable accessory zone of
     * the payload, with the zone name and guidance as label and hint.
     */
    @Override public final Maybe<SelectionGroup> loadTargets(
        final ConfigurationRequest request,
        final Configuration configuration
    ) {
        final Maybe<SelectionGroup> results;
        if (!configuration.furniture().accessoryConfig().useNewSystem) {
            // Four is an initial capacity only; any number of pairs is handled.
            final List<PartSelection> selections = Lists.newArrayListWithCapacity(4);
            int index = 0;
            for (final Pair<String, String> targetTag : request.pairs) {
                selections.add(
                        new PartSelection(
                                index, Lists.newArrayList(PartInstance.oldAccessorySystemPartial(
                                new PartInstance.PartLocation(request.endIndex + 1, request.startIndex, PartInstance.PartTarget.fromAsList(request.dirty, targetTag.first))
                        )),
                                targetTag.second, Optional.<String>absent(), false
                        )
                );
                index++;
            }
            results = Maybe.just(SelectionGroup.createGroup(request, selections));
        } else {
            // The new system requires the furniture to have an assembly id; get() is called
            // without a presence check.
            final long assemblyId = configuration.furniture().assemblyId().get();
            switch (request.targetKind) {
                case ACCESSORY:
                case STRUCTURE: {
                    final Collection<AssemblyLocation> zones = ((Modifiable) request.payload).overridableTargets(
                        Modifiable.ModifiableType.ACCESSORIES,
                        ObjectUtils.toStringArray(request.targetsForCompatibility())
                    );

                    // Maps zone ids to the request's part targets so each emitted part keeps the
                    // target that matches its zone.
                    final Map<Long, PartInstance.PartTarget> targetMap = AssemblyLocation.filterOverridableTargets(
                        zones, request.targets
                    );
                    // Work runs on subscription; toList gathers all selections, so the returned
                    // Maybe carries one group even when there are no zones.
                    results =
                        io.reactivex.Flowable.<PartSelection>create(emitter -> {
                            try {
                                int index = 0;
                                for (final AssemblyLocation zone : zones) {
                                    // Once downstream cancels, iteration stops and onComplete is
                                    // skipped.
                                    if (emitter.isCancelled()) {
                                        break;
                                    }
                                    emitter.onNext(
                                            new PartSelection(
                                                    index, Lists.newArrayList(
                                                PartInstance.from(
                                                        Optional.absent(),
                                                        new PartInstance.PartLocation(
                                                                request.endIndex + 1,
                                                                request.startIndex,
                                                                Lists.newArrayList(targetMap.get(zone.id()))
                                                        ),
                                                        new PartInstance.PartCompatibility(assemblyId, zone.id())
                                                )
                                        ),
                                                    zone.name(), zone.guidance(), false
                                            )
                                    );
                                    index = index + 1;
                                }
                                if (!emitter.isCancelled()) {
                                    emitter.onComplete();
                                }
                            } catch (Exception e) {
                                // Any failure while building selections is delivered as an error
                                // signal instead of escaping the emitter.
                                emitter.onError(e);
                            }
                        }, io.reactivex.BackpressureStrategy.BUFFER).toList()
                        .map(
                                list -> SelectionGroup.createGroup(request,list)
                        ).toMaybe();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsuported target type : " + request.targetKind);
            }
        }
        return results;
    }

    /**
     * Loads the accessories for each selection and pairs them back with that selection. flat is
     * cached so the zip and the concatMap share one pass over the selections, and concatMap keeps
     * order, so the k-th accessory list meets the k-th selection. Each inner flowable collapses to
     * exactly one list, even an empty one, so every selection gets a section.
     */
    @Override public final Single<SearchResults> mapTargetsToChoices(
        final SelectionGroup targets,
        final Configuration configuration
    ) {
        final io.reactivex.Flowable<PartSelection> flat = io.reactivex.Flowable.fromIterable(targets.selections).cache();
        return mapToResult(
            flat.zipWith(
                flat.concatMap(
                    (final PartSelection selection)-> {
                        final AccessoryLoader load = DataLayerFactory.accessories();
                        // Only the first part of a selection supplies the location and
                        // compatibility used for loading, so each selection must have at least one
                        // part.
                        final PartInstance.PartLocation location = selection.parts.get(0).location();
                        final PartInstance.PartCompatibility compatibility = selection.parts.get(0).compatibility();
                        return io.reactivex.Flowable.create(emitter -> AccessoryLoader.emitAccessoriesAtLocation(
                                    load,
                                    configuration,
                                    location,
                                    compatibility,
                                    emitter
                                ), io.reactivex.BackpressureStrategy.BUFFER)
                        .cast(Accessory.class).subscribeOn(io.reactivex.schedulers.Schedulers.io()).cache()
                                .toList().toFlowable();
        }),        (final PartSelection target, final List<Accessory> accessories) -> {
                final ChooserSection section = new ChooserSection();
                section.target = Optional.of(target);
                if (!accessories.isEmpty()) {
                    // A header is added only when the group has more than one selection, so a
                    // single-selection chooser shows a flat list.
                    if (targets.selections.size() > 1) {
                        section.header = Optional.of(new PartChooserItem(target.index, target.label));
                    }
                    // Every selection except the first gets an item carrying only the section
                    // index ahead of its accessories; with three selections, sections 1 and 2 get
                    // one and section 0 does not.
                    if (target.index != 0) {
                        final PartChooserItem empty = new PartChooserItem(target.index);
                        empty.setSectionHeader(section.header);
                        section.items.add(empty);
                    }
                    for (final Accessory accessory : accessories) {
                        final PartChooserItem item = new PartChooserItem(target.index, accessory);
                        item.setSectionHeader(section.header);
                        section.items.add(item);
                    }
                }
                return section;
            }),
            // Accessories get no search items.
            instances -> Lists.newArrayList()
        );
    }

    /**
     * Looks through the selections in order and returns as soon as one selection has a part that
     * dataSource reports as displayed, so the list holds at most one item, tagged with that
     * selection's index.
     */
    @Override public final List<PartChooserItem> accessoryItems(
            final SelectionGroup targets,
            final Configuration configuration
    ) {
        final List<PartChooserItem> items = Lists.newArrayList();

        Optional<FurniturePart> item = Optional.absent();

        for (final PartSelection target : targets.selections) {
            for (final PartInstance accessory : target.parts) {
                item = dataSource.state.findDisplayedPart(configuration.instanceId(), accessory, ModelType.accessory, true);
                if (item.isPresent()) {
                    items.add(new PartChooserItem(target.index, item.get()));
                    break;
                }
            }
            if (item.isPresent()) {
                return items;
            }
        }
        return items;
    }

    /**
     * Builds the search panel for a catalog: tags from the given ids are grouped by category,
     * uncategorised tags stand alone, and all are sorted into one list. Each entry gets a running
     * position sp followed by a separator, and a free-text item ends the list. With a category of
     * three choices and then one simple tag: the multiple item sits at 0, its separator at 4, the
     * simple tag at 5, its separator at 6 and the text item at 7.
     */
    private List<SearchItem> buildSearchItems(
            final Configuration configuration,
            final ConfigurationRequest request,
            final Set<Long> tagIds
    ) {
        final List<ServerTag> tagsWithoutCategory = Lists.newArrayList();

        final Map<String, ServerTag.ServerTags> tagsWithCategory = new HashMap<>();


        for (final ServerTag tag : Repositories.tags().findTagsForCatalog(configuration.furniture().catalog(), tagIds)) {
            if (tag.isCategorized()) {
                // Tags sharing a category name land in one ServerTags group, created from the
                // first such tag and extended by later ones.
                if (tagsWithCategory.containsKey(tag.categoryOrName())) {
                    tagsWithCategory.get(tag.categoryOrName()).add(tag);
                } else {
                    tagsWithCategory.put(tag.categoryOrName(), new ServerTag.ServerTags(tag));
                }
            } else {
                tagsWithoutCategory.add(tag);
            }
        }
        // Saved selections and the search string for this request, looked up again below by item
        // position.
        final SearchValueByIds values = dataSource.state.getSearchValues(request);

        final List<ServerTagBase> tags = Lists.newArrayList();
        tags.addAll(tagsWithoutCategory);
        tags.addAll(tagsWithCategory.values());
        // Sorting uses the natural order of ServerTagBase, mixing grouped and single tags into one
        // list.
        Collections.sort(tags);

        final List<SearchItem> searchItems = Lists.newArrayList();

        int sp = 0;

        final String title = Model.instance().text(Strings.SEARCH_ITEM_ALL);

        for (final ServerTagBase tag : tags) {
            switch (tag.type()) {
                case CATEGORIZED: {
                    final ServerTag.ServerTags base = (ServerTag.ServerTags) tag;
                    final SearchItemMultiple choiceItem = new SearchItemMultiple(
                            configuration.furniture().catalog(),
                            title,
                            base.category(),
                            sp
                    );
                    choiceItem.addChoices(base.tags());
                    // A multiple item reserves its own position plus one per choice, so the next
                    // position skips past all its sub items.
                    sp += (1 + choiceItem.subItems().size());
                    // Saved selections are keyed by position, so positions must come out the same
                    // each time for a stored selection to be restored.
                    choiceItem.loadSelection(values.selectedTagIdsForGroup(choiceItem.position));
                    searchItems.add(choiceItem);
                    searchItems.add(new SearchItemSeparator(sp));
                    sp++;
                    break;
                }
                case SIMPLE: {
                    final SearchItemBasic simpleItem = new SearchItemBasic((ServerTag) tag, sp);
                    sp++;
                    simpleItem.loadSelection(values.selectedTagIdsForGroup(simpleItem.position));
                    searchItems.add(simpleItem);
                    searchItems.add(new SearchItemSeparator(sp));
                    sp++;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported tag type : " + tag.type());
            }
        }
        // The free-text item always comes last and takes the next free position.
        final SearchItemString searchItemString = new SearchItemString(Model.instance().text(Strings.SEARCH_STRING_LABEL), sp);
        searchItemString.setValue(values.currentSearchString());
        searchItems.add(searchItemString);
        return searchItems;
    }

    /**
     * Builds one selection per shade zone of the payload; a furniture without a dressing id yields
     * an empty Maybe, and unsupported target kinds throw. Unlike loadTargets, parts stay at the
     * request's own end level, the title comes from the payload's parent location guidance, and
     * each selection carries the zone's filterable flag.
     */
    @Override public final Maybe<SelectionGroup> loadShades(
            final ConfigurationRequest request,
            final Configuration configuration
    ) {
        final Maybe<SelectionGroup> results;
        if (!configuration.furniture().getDressingId().isPresent()) {
            results = Maybe.empty();
        } else {
            final long dressingId = configuration.furniture().getDressingId().get();
            switch (request.targetKind) {
                case ACCESSORY:
                case STRUCTURE: {
                    final List<Zone> zones = Lists.newArrayList(((Modifiable) request.payload).overridableTargets(Modifiable.ModifiableType.SHADES));
                    final Optional<AssemblyLocation> parent = ((Modifiable) request.payload).parentLocation();
                    final Optional<String> title = parent.isPresent() ? parent.get().zonesGuidance() : Optional.<String>absent();
                    results =
                            io.reactivex.Flowable.<PartSelection>create(emitter -> {
                                try {
                                    // Zones are sorted inside the emitter, so the order is fixed
                                    // per subscription before indexes are handed out.
                                    Collections.sort(zones); // Shade set order.
                                    int index = 0;
                                    for (final Zone zone : zones) {
                                        if (emitter.isCancelled()) {
                                            break;
                                        }
                                        emitter.onNext(
                                            new PartSelection(
                                                index, Lists.newArrayList(
                                                PartInstance.from(
                                                    Optional.absent(),
                                                    new PartInstance.PartLocation(
                                                        request.endIndex,
                                                        request.startIndex,
                                                        PartInstance.PartTarget.from(zone.materialIds())
                                                    ),
                                                    new PartInstance.PartCompatibility(dressingId, zone.id())
                                                )
                                            ),
                                                zone.name(), zone.guidance(), zone.filterable()
                                            )
                                        );
                                        index = index + 1;
                                    }
                                    if (!emitter.isCancelled()) {
                                        emitter.onComplete();
                                    }
                                } catch (Exception e) {
                                    emitter.onError(e);
                                }
                            }, io.reactivex.BackpressureStrategy.BUFFER).toList().map(list ->SelectionGroup.createGroupWithTitle(request, list, title)).toMaybe();
                    break;
                }
                default: throw new IllegalArgumentException("Cannot load shades for the given target : " + request.targetKind);
            }
         }
         return results;
    }

    /**
     * Sums, in selection order, the counts that ShadeLoader.emitShadeCount reports for the first
     * part of each selection, each count loaded on the io scheduler; selections without parts add
     * 0, so counts 3, 0 and 5 give 8, and an empty group gives 0 at once.
     */
    @Override public final Single<Long> totalAccessoryCount(
            final SelectionGroup targets,
            final Configuration configuration,
            final Optional<List<List<Long>>> materialIdFilterList,
            final Optional<String> searchString
    ) {
        if (targets.selections.isEmpty()) {
            return Single.just(0L);
        } else {
            return io.reactivex.Flowable.fromIterable(targets.selections).concatMapSingle(
                    (final PartSelection selection) -> {
                        final Single<Long> work;
                        if (!selection.parts.isEmpty()) {
                            final ShadeLoader loader = DataLayerFactory.shades();
                            final PartInstance instance = selection.parts.get(0);
                            work = Single.create((SingleOnSubscribe<Object>) emitter -> {
                                ShadeLoader.emitShadeCount(loader, configuration, instance, materialIdFilterList, searchString, emitter);
                            }).cast(Long.class).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                        } else {
                            work = Single.just(0L);
                        }
                        return work;
                    }).reduce(0L, (final Long total, final Long count) -> total + count);
        }
    }

    /**
     * Loads shades for each selection with the page indexes, search string and previous last
     * price, builds one section per selection, and makes search items from the union of shade ids
     * of every targeted part. After mapToResult, photos of the shades currently displayed are
     * attached to the entries.
     */
    @Override public final Single<SearchResults> loadShadeChoices(
            final SelectionGroup selectionGroup,
            final Configuration configuration,
            final Optional<List<List<Long>>> pageIndexes,
            final Optional<String> searchStrings,
            final Optional<BigDecimal> previousLastPrice
    ) {
        // Cached so both sides of the zip read the same selections in one pass.
        final io.reactivex.Flowable<PartSelection> selections = io.reactivex.Flowable.fromIterable(selectionGroup.selections).cache();
        return mapToResult(
            selections.zipWith(
                selections.concatMap(
                    (final PartSelection selection) -> {
                        final io.reactivex.Flowable<List<Shade>> shadeObservable;
                        if (!selection.parts.isEmpty()) {
                            final ShadeLoader loader = DataLayerFactory.shades();
                            final PartInstance instance = selection.parts.get(0);
                            shadeObservable = io.reactivex.Flowable
                                .create(
                                    shadeEmitter -> ShadeLoader.emitShades(loader,configuration,pageIndexes,searchStrings, instance, previousLastPrice, shadeEmitter),
                                    io.reactivex.BackpressureStrategy.BUFFER
                                ).cast(Shade.class).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .toList().toFlowable();
                        } else {
                            // A selection without parts contributes no list at all, not an empty
                            // one.
                            shadeObservable = io.reactivex.Flowable.empty();
                        }
                        return shadeObservable;
                    }),
                    (final PartSelection target, final List<Shade> shades) -> {
                        final ChooserSection section = new ChooserSection();
                        section.target = Optional.of(target);
                        if (target != null) {
                            if (selectionGroup.selections.size() > 1) {
                                section.header = Optional.of(new PartChooserItem(target.index, target.label));
                            }
                            // Besides skipping the first selection, the deselect item is added
                            // only when there are shades to choose from.
                            if (target.index != 0 && !shades.isEmpty()) {
                                final PartChooserItem deselect = new PartChooserItem(target.index);
                                deselect.setSectionHeader(section.header);
                                section.items.add(deselect);
                            }
                        }
                        for (final Shade shade : shades) {
                            final PartChooserItem item = new PartChooserItem(target == null ? 0 : target.index, shade);
                            item.setSectionHeader(section.header);
                            section.items.add(item);
                        }
                        return section;
                    }
            ),
                (final List<PartInstance> instances) -> {
                    // A set merges shade ids shared by several parts before they are turned into
                    // search items.
                    final Set<Long> shadeIds = Sets.newHashSet();
                    for (final PartInstance instance : instances) {
                        shadeIds.addAll(DataLayerFactory.shades().loadShadeIds(configuration, instance));
                    }
                    return buildSearchItems(configuration, selectionGroup.source, shadeIds);
                }
        ).map(
        (results) -> {
            // shadeItems is called again here so the photos reflect the parts displayed at the
            // time the results arrive.
            attachPhotos(shadeItems(selectionGroup, configuration), results.entries);
            return results;
        });
    }

    /**
     * Collects every displayed shade across all parts of all selections, each tagged with its
     * selection index; unlike accessoryItems it does not stop at the first match.
     */
    @Override public final List<PartChooserItem> shadeItems(
        final SelectionGroup targets,
        final Configuration configuration
    ) {
        final List<PartChooserItem> items = Lists.newArrayList();

        Optional<FurniturePart> item;

        for (final PartSelection target : targets.selections) {
            for (final PartInstance shade : target.parts) {
                item = dataSource.state.findDisplayedPart(configuration.instanceId(), shade, ModelType.shade, true);
                if (item.isPresent()) {
                    items.add(new PartChooserItem(target.index, item.get()));
                }
            }
        }
        return items;
    }

    /**
     * Theme choosing needs no zones: the group holds one selection at index 0 with no parts and an
     * empty label, titled with the theme chooser text.
     */
    @Override public final Maybe<SelectionGroup> themeTitleChoice(
            final ConfigurationRequest request
    ) {
        return Maybe.just(
                        SelectionGroup.createGroupFromTitle(
                        request,
                        Lists.newArrayList(
                                new PartSelection(
                                        0,
                                        Collections.<PartInstance>emptyList(),
                                        "",
                                        Optional.<String>absent(),
                                        true
                                )
                        ),
                        Optional.of(
                            Model.instance().text(Strings.PART_CHOOSER_THEME_TITLE)
                        )
                        )
                );
    }

    /**
     * Counts themes with the given filters for the first configuration only; with no
     * configurations the count is 0 without loading anything.
     */
    @Override public final Single<Long> countConfigurations(final Optional<List<List<Long>>> pageIndexes, final Optional<String> searchStrings) {
        final List<Configuration> configurations = ProjectState.currentConfigurations();
        final Single<Long> countSingle;
        if (configurations.isEmpty()) {
            countSingle = Single.just(0L);
        } else {
            final ThemeLoader loader = DataLayerFactory.dressingThemes();
            final Configuration configuration = configurations.get(0);
            countSingle = Single.create((SingleOnSubscribe<Object>) emitter -> {
                ThemeLoader.emitThemeCount(loader, configuration, pageIndexes, searchStrings, emitter);
            }).cast(Long.class).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }
        return countSingle;
    }

    /**
     * Themes are listed for the selected configuration of the project. When
     * HIDE_THEME_WITHOUT_PRICE is set, themes whose price for preparation is numerically zero
     * are dropped. All themes go into one section with no target and no header.
     */
    @Override public final Single<SearchResults> loadThemeChoices(
            final SelectionGroup source,
            final Optional<List<List<Long>>> pageIndexes,
            final Optional<String> searchStrings
    ) {
        // Themes are loaded only when the current state resolves to a single configuration;
        // otherwise empty entries and empty search items are returned.
        final Optional<Configuration> firstConfiguration = dataSource.state.currentState.resolveSingleConfiguration();
        final Single<SearchResults> results;
        if (!firstConfiguration.isPresent()) {
            results = Single.just(new SearchResults(Lists.<ChooserEntry>newArrayList(), Lists.<SearchItem>newArrayList()));
        } else {
            // Read once per call, so changing the setting affects only later loads.
            final boolean zeroAllowed = !AppController.getSettings().getBooleanSetting(AppSettings.BooleanSetting.HIDE_THEME_WITHOUT_PRICE);
             results = mapToResult(

                    DataLayerFactory
                        .dressingThemes().observeThemes(firstConfiguration.get(), pageIndexes, searchStrings)
                                    .map((final Theme theme) -> new PartChooserItem(0, theme))
                                .filter((Predicate<PartChooserItem>) item -> zeroAllowed || item.theme().priceForPreparation().compareTo(BigDecimal.ZERO) != 0)
                                .toList().toFlowable().map((final List<PartChooserItem> items) -> {
                                    final ChooserSection section = new ChooserSection();
                                    section.target = Optional.absent();
                                    section.header = Optional.absent();
                                    section.items = items;
                                    return section;
                                }),
                    (final List<PartInstance> instances) -> {
                        DataLayerFactory.dressingThemes().themeIds(firstConfiguration.get());
                        // Search tags come from the shade ids linked to all theme ids of the
                        // configuration, not from the loaded page of themes.
                        final Set<Long> ids =
                                 DataLayerFactory.dressingThemeLinks()
                                        .loadShadeIds(DataLayerFactory.dressingThemes().themeIds(firstConfiguration.get()));
                        return buildSearchItems(
                                firstConfiguration.get() ,
                                source.source,
                                ids
                        );
            });
        }
        return results;
    }

    /**
     * Returns the theme shared by every configuration as a single item at index 0. Configurations
     * with themes A, A, A give A; A, B give nothing; an empty project or a first configuration
     * without theme also gives nothing.
     */
    @Override public final List<PartChooserItem> selectedThemes() {
        final List<Configuration> configurations = ProjectState.currentConfigurations();
        final List<PartChooserItem> items = Lists.newArrayList();

        Optional<Theme> firstTheme = Optional.absent();

        if (!configurations.isEmpty()) {
            for (int i = 0; i < configurations.size(); i++) {
                final Configuration configuration = configurations.get(i);
                if (i == 0) {
                    firstTheme = configuration.themeInstance().theme();
                } else if (!firstTheme.equals(configuration.themeInstance().theme())) {
                    firstTheme = Optional.absent();
                    break;
                }
            }
        }
        if (firstTheme.isPresent()) {
            items.add(new PartChooserItem(0, firstTheme.get()));
        }
        return items;
    }

    /**
     * Gives each entry's item the photo of the part in the same section number, or absent when no
     * item has that section. Items are mapped by section number, so when two items share a section
     * the later one wins.
     */
    @Override public final void attachPhotos(
            final Collection<? extends PartChooserItem> items,
            final List<ChooserEntry> entries
    ) {
        final Map<Long, FurniturePart> parts = Maps.newHashMap();

        for (final PartChooserItem item : items) {
            parts.put(item.sectionNumber(), item.part());
        }

        for (final ChooserEntry entry : entries) {
            if (entry.item.isPresent()) {
                final PartChooserItem chooserItem = entry.item.get();
                final FurniturePart part = parts.get(chooserItem.sectionNumber());
                chooserItem.setPhoto(part == null ? Optional.absent() : part.photo());
            }
        }
    }
    /**
     * Supplies displayed parts, saved search values and the current state; addItem also receives
     * every applied pick.
     */
    ProjectPresenter dataSource;

    /**
     * Mutable holder built by the load methods and read by mapToResult; the private constructor
     * leaves creation to this outer class.
     */
    static final class ChooserSection {
        /**
         * Absent for theme sections, which belong to no zone; mapToResult then adds no parts for
         * them.
         */
        private Optional<PartSelection> target = Optional.absent();

        /**
         * Present only when a group has several selections; items copy it as their section header.
         */
        private Optional<PartChooserItem> header = Optional.absent();

        /**
         * Starts empty; accessory and shade sections append to it, theme sections replace it with
         * the filtered list.
         */
        private List<PartChooserItem> items = Lists.newArrayList();

        private ChooserSection() {
        }
    }
}
