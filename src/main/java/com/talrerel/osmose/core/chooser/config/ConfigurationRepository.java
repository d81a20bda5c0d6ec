package com.talrerel.osmose.core.chooser.config;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides the selection groups, choices and search results of the configuration chooser.
 */
public interface ConfigurationRepository {
  /**
   * Applies an item to the given selections of one configuration.
   */
  void applyItemChange(final PartChooserItem selectedItem, final List<PartSelection> selections, final Configuration source);

  /**
   * Applies an item to the given selections of several configurations.
   *
   * @param selectedItem   Item to apply.
   * @param targets        Selections to apply the item to.
   * @param configurations Configurations to apply the item to.
   */
  void applyItemToAll(final PartChooserItem selectedItem, final List<PartSelection> targets, final List<Configuration> configurations);

  void attachPhotos(Collection<? extends PartChooserItem> chooserAdapter, List<ChooserEntry> entries);

  /**
   * Loads the {@link SearchResults} of a group for the given configuration.
   *
   * @return Asynchronous computation source.
   */
  Single<SearchResults> loadShadeChoices(final SelectionGroup selectionGroup, final Configuration source, final Optional<List<List<Long>>> requestedSize,
                                    final Optional<String> requestedLayer, final Optional<BigDecimal> requestedPrice);

  /**
   * Compute total accessory count.
   */
  Single<Long> totalAccessoryCount(final SelectionGroup group, final Configuration source, final Optional<List<List<Long>>> requestedSize,
                              final Optional<String> requestedLayer);

  /**
   * Create a {@link SearchResults} with the given group and configuration.
   */
  Single<SearchResults> mapTargetsToChoices(final SelectionGroup selectionGroup, final Configuration source);

  /**
   * Loads the {@link SearchResults} of a group.
   *
   * @return Asynchronous computation source.
   */
  Single<SearchResults> loadThemeChoices(final SelectionGroup selectionGroup, final Optional<List<List<Long>>> requestedSize,
                                    final Optional<String> requestedLayer);

  /**
   * Compute the total amount of configurations.
   */
  Single<Long> countConfigurations(final Optional<List<List<Long>>> requestedSize, final Optional<String> requestedLayer);

  Maybe<SelectionGroup> themeTitleChoice(final ConfigurationRequest previousRequest);

  /**
   * Creates a request for the given accessory.
   *
   * @param accessory          Requested accessory.
   * @param structureInstoceId Source instance ID.
   */
  ConfigurationRequest accessoryChoice(final Accessory accessory, final long structureInstoceId);

  /**
   * Give a shade request for the given point of interest.
   *
   * @param selectedStructure Point of interest picked on the screen.
   * @param source            Current configuration.
   */
  ShadeRequest shadeRequestForPoi(final PoiPicker.PoiInfo selectedStructure, final Configuration source);

  Maybe<SelectionGroup> loadShades(final ConfigurationRequest request, final Configuration source);

  Maybe<SelectionGroup> loadTargets(final ConfigurationRequest selectionGroup, final Configuration source);

  List<PartChooserItem> shadeItems(final SelectionGroup options, final Configuration selectedConfiguration);

  List<PartChooserItem> accessoryItems(final SelectionGroup source, final Configuration options);

  /**
   * Currently selected themes.
   *
   * @return Selected themes.
   */
  List<PartChooserItem> selectedThemes();

  /**
   * Create a "shade" request.
   *
   * @return New shade request.
   */
  ShadeRequest getShades();

  /**
   * Chooser entries together with the matching search items.
   */
  final class SearchResults implements Serializable {
    /**
     * Both lists are stored by reference, so changes made by callers show through.
     */
    public final List<ChooserEntry> entries;
    public final List<SearchItem> items;

    /**
     * Package-private, so only this package builds results.
     */
    SearchResults(final List<ChooserEntry> entries, final List<SearchItem> items) {
      this.entries = entries;
      this.items = items;
    }
  }

  /**
   * Entry of the chooser, compared and hashed by its item.
   */
  final class ChooserEntry implements Serializable, Comparable {
    /**
     * Identity is item alone. Two entries with the same item are equal, hash alike and compare as
     * 0, whatever their selection or alternatives.
     */
    public final Optional<ConfigurationRepository.PartSelection> selection;
    public final Optional<PartChooserItem> item;
    public final List<PartChooserItem> alternatives;

    @Override
    public final int compareTo(final Object o) {
      // A raw Comparable, so comparing with anything other than a ChooserEntry throws
      // ClassCastException.
      final ChooserEntry other = (ChooserEntry) o;
      return ObjectUtils.compareOptionals(item, other.item);
    }

    public ChooserEntry(final Optional<PartSelection> partSelection, final Optional<PartChooserItem> item, List<PartChooserItem> alternatives) {
      this.selection = partSelection;
      this.item = item;
      this.alternatives = alternatives;
    }

    @Override
    public final boolean equals(final Object o) {
      final boolean equal;
      if (this == o) {
        equal = true;
      } else if (o == null || getClass() != o.getClass()) {
        equal = false;
      } else {
        final ChooserEntry that = (ChooserEntry) o;
        equal = ObjectUtils.equal(item, that.item);
      }
      return equal;
    }

    @Override
    public final int hashCode() {
      // Hashes item only, seeded with 0, to match equals.
      return ObjectUtils.hash(0, item);
    }
  }

  /**
   * Selected parts grouped with an optional title.
   */
  final class SelectionGroup implements Serializable {
    /**
     * Available groups for that selection.
     */
    public final List<PartSelection> selections;

    /**
     * Optional label for the selection.
     */
    public final Optional<String> title;

    /**
     * Origin request.
     */
    final ConfigurationRequest source;

    /**
     * Create a {@link SelectionGroup} from multiple selections and try and resolve the title automatically.
     *
     * @param selections Parts captured by the selections.
     *
     * @return New {@link SelectionGroup}.
     */
    static SelectionGroup createGroup(final ConfigurationRequest source, final List<PartSelection> selections) {
      final Optional<String> title;
      // An empty list gets Optional.absent(). Otherwise the title comes from the first selection, with
      // the label fallback allowed only when it is the sole selection. Example: two selections
      // whose first lacks a description give that description unchanged, with no label.
      if (selections.isEmpty()) {
        title = Optional.absent();
      } else {
        title = titleFor(selections.get(0), selections.size() == 1);
      }
      return new SelectionGroup(selections, title, source);
    }

    /**
     * Instantiate group using the selection list and the optional title. The title is only used when there are
     * several selections.
     *
     * @param source Initial request for these selections.
     *
     * @return New {@link SelectionGroup}.
     */
    static SelectionGroup createGroupWithTitle(final ConfigurationRequest source, final List<PartSelection> selections, final Optional<String> title) {
      // The supplied title is used only for two or more selections. Exactly one uses that
      // selection's description or label. None gives Optional.absent().
      final int size = selections.size();
      final Optional<String> updated;
      if (size <= 1) {
        if (size == 1) {
          updated = titleFor(selections.get(0), true);
        } else {
          updated = Optional.absent();
        }
      } else {
        updated = title;
      }
      return new SelectionGroup(selections, updated, source);
    }

    /**
     * Create a {@link SelectionGroup} from the given selections and title.
     *
     * @param selections Parts captured by the selections.
     *
     * @return New {@link SelectionGroup}.
     */
    static SelectionGroup createGroupFromTitle(final ConfigurationRequest source, final List<PartSelection> selections, final Optional<String> title) {
      // No resolution step: the title is kept as given even for a single selection.
      return new SelectionGroup(selections, title, source);
    }

    /**
     * Get a proper title for the provided {@link PartSelection}.
     * <p>
     *   If the selection has no description, its {@link PartSelection#label} is used when {@code useSelection} is {@code true}.
     * </p>
     *
     * @param source        Initial selection.
     * @param useSelection  Whether to use the selection's label or not.
     * @return New {@link Optional} that may contain a title {@link String}.
     */
    private static Optional<String> titleFor(final PartSelection source, final boolean useSelection) {
      // The description wins. The label is used only when description.isPresent() is false, useSelection
      // is true and the label is non-null and non-empty.
      Optional<String> title = source.description;
      if (!title.isPresent() && useSelection) {
        final String label = source.label;
        if (label != null && !label.isEmpty()) {
          title = Optional.of(label);
        }
      }
      return title;
    }

    /**
     * Create a group with a title.
     *
     * @param selections Parts available in the group.
     * @param title      Group description to display.
     * @param source     Initial request for these selections.
     */

    private SelectionGroup(final List<PartSelection> selections, final Optional<String> title, final ConfigurationRequest source) {
      // Stored by reference. The selections list is not copied.
      this.selections = selections;
      this.title = title;
      this.source = source;
    }
  }

  /**
   * Wrapper for a selection that may target multiple parts at the same time.
   */
  final class PartSelection implements Serializable {
    /**
     * Index of the selection.
     */
    public final int index;

    /**
     * Selection targets.
     */
    public final List<PartInstance> parts;

    /**
     * Selection label.
     */
    public final String label;

    /**
     * Optional selection description.
     */
    public final Optional<String> description;

    /**
     * Whether the selection is selected.
     */
    public final boolean selected;

    /**
     * @param index       Index of the selection.
     * @param parts       Selected parts.
     * @param label       Selection label.
     * @param existing    Optional selection description.
     * @param selected    Whether the selection is selected.
     */
    PartSelection(final int index, final List<PartInstance> parts, final String label,
                  final Optional<String> existing, final boolean selected) {
      this.index = index;
      this.parts = parts;
      this.label = label;
      // The constructor argument existing becomes description, which titleFor prefers over label.
      this.description = existing;
      this.selected = selected;
    }
  }

  /**
   * Request of the chooser: target parts, accessory ids and range.
   */
  final class ConfigurationRequest implements Serializable {
    /**
     * Target parts.
     */
    public final List<PartInstance.PartTarget> targets = Lists.newArrayList();

    /**
     * Optional accessory id list.
     */
    public ArrayList<Long> accessoryIds;

    /**
     * Source payload, if any.
     */
    public Object payload;

    /**
     * Starting item index.
     */
    public long startIndex;

    /**
     * Final index/limit.
     */
    public long endIndex;

    /**
     * String pairs.
     */
    public final List<Pair<String, String>> pairs = Lists.newArrayList();

    /**
     * Kind of the targets.
     */
    public TargetKind targetKind;

    /**
     * Excluded from hashCode, so toggling it does not change the hash.
     */
    public boolean dirty;

    /**
     * Source targets.
     *
     * @return Source targets as {@link String}s.
     */
    public final List<String> targetsForCompatibility() {
      // Keeps the order of targets. One string per target, so the size always equals
      // targets.size().
      final List<String> targetList = Lists.newArrayListWithExpectedSize(targets.size());
      for (final PartInstance.PartTarget target : targets) {
        targetList.add(target.targetForCompatibility());
      }
      return targetList;
    }

    @Override
    public final int hashCode() {
      // Folds accessoryIds, targetKind, payload, startIndex, endIndex and targets, starting from
      // 0. pairs and dirty are left out. Changing a folded field after the request is put in a
      // hash-based collection changes its hash.
      return ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(0,
          accessoryIds), targetKind), payload), Long.valueOf(startIndex)), Long.valueOf(endIndex)), targets);
    }

    /**
     * Kinds of target a request addresses.
     */
    public enum TargetKind {ACCESSORY, CONFIGURATION, STRUCTURE}
  }

  /**
   * Search request with its mode.
   */
  final class ShadeRequest implements Serializable {
    /**
     * Search mode.
     */
    public ShadeMode mode;

    /**
     * Initial request.
     */
    public ConfigurationRequest request = new ConfigurationRequest();

    /**
     * Type of search to execute.
     */
    public enum ShadeMode {

      /**
       * Accessories search.
       */
      ACCESSORIES,

      /**
       * Accessory shades search.
       */
      ACCESSORY_SHADES,

      /**
       * Structure shade search.
       */
      STRUCTURE_SHADES,

      /**
       * Theme selection.
       */
      THEMES,

      /**
       * Accessory and shades search.
       */
      BOTH
    }
  }
}
