/*
 * Presents one chooser panel for themes, shades or accessories. The constructor picks the kind
 * from the screen destination, and each data call and fragment choice switches on it. setCategory
 * resolves a configuration request's configurations, resets list state and filter flags from the
 * target structure or accessory, then calls reloadData. reloadData loads the selection group once
 * and chains the search-result query after it, keeping the subscription under the DATA key.
 * Listeners are sorted by interface into role sets that are told about search text, loading, items
 * and sections. A reload asked for without a view waits in dataPending until onTabAction.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.navigation.NavigationStack;
import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.navigation.SectionsFilteredFragment;
import com.talrerel.osmose.android.navigation.SectionsWithItemsAltFragment;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.mvp.screens.Dismissable;
import com.talrerel.osmose.android.mvp.screens.ItemConsumer;
import com.talrerel.osmose.android.mvp.screens.ItemListView;
import com.talrerel.osmose.android.mvp.screens.PartChooserScreen;
import com.talrerel.osmose.android.mvp.screens.PartChooserScreen.PartChooserAction;
import com.talrerel.osmose.android.mvp.screens.PartListView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.SearchListener;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ChooserEntry;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ConfigurationRequest;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.PartSelection;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.SearchResults;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.SelectionGroup;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loader.DisposableMap;

import io.reactivex.Maybe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * createState builds a PartChooserState, and each access to uiState here casts it to that type.
 */
public final class ChooserController extends BaseController<SectionSelection, PartChooserAction>
  implements PartChooserScreen {

  /** Keys of the running subscriptions. */
  private enum RequestType {
    /**
     * Key for the result load started by reloadData.
     */
    DATA,
    /**
     * Key for the count load started by refreshSearchCount.
     */
    SEARCH_COUNT
  }

  /**
   * Fixed by the constructor; each switch on it throws for any other value.
   */
  private final PartChooserTab chooserType;

  /**
   * Hash of the last applied request. setCategory compares against it to decide
   * whether to reload.
   */
  private int instanceHash;
  /**
   * Set only by setCategory; getCategory returns null while it is absent, and reloadData loads
   * nothing until it is present.
   */
  private Optional<ConfigurationRequest> currentInstance = Optional.absent();

  /**
   * Views grouped by role; addListener files a listener under every interface it implements, so
   * one view can sit in several sets.
   */
  final ListenerRegistry listeners =
    new ListenerRegistry();

  /** Running loads and counts, by {@link RequestType}. */
  private final DisposableMap subscriptions = new DisposableMap();

  /**
   * Selection group loaded by reloadData and cleared for every new request, so the next reload
   * loads it again. getChooserConfiguration throws while it is absent, so loadChooserData, the
   * SHADES and ACCESSORIES item lists and the SHADES count need it loaded first.
   */
  private Optional<SelectionGroup> chooserConfiguration = Optional.absent();

  /**
   * Both flags are reread from resources on each onTabAction; applyItemSelection uses them to
   * choose the last argument passed to addAccessory.
   */
  private boolean shadeChooserDefault;
  private boolean openShadeChooserOnFirstClick;

  /**
   * Set when reloadData runs without a view, so that onTabAction reloads once the panel is set up.
   */
  private boolean dataPending;

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  void updateButtons(NavigationStack.StackItem stackItem) {
    // Without a view the action state is left unchanged. BACK is always shown and SEARCH is shown
    // while searchEnabled is on. SEARCH is activated only while the value filter is consulted and
    // reports itself active.
    if (hasView()) {
      ((PartChooserState) uiState).actions.setVisible(PartChooserAction.BACK, true);
      ((PartChooserState) uiState).actions.setVisible(PartChooserAction.SEARCH, ((PartChooserState) uiState).filters.searchEnabled);
      ((PartChooserState) uiState).actions.setActivated(PartChooserAction.SEARCH, getSearchValue().isPresent() && getSearchValue().get().isActive());
      // The views that show the buttons take the new state.
      for (final ItemConsumer view : listeners.buttonListeners) {
        view.accept(stackItem);
      }
    }
  }

  @Override
  public void setItemAt(final SectionSelection item, final int position) {
    // The views that follow the shown section hear of it before the buttons are updated.
    for (final ItemListView view : listeners.sectionListeners) {
      view.setItemAt(item, position);
    }
    // The base class updates the buttons only after the section views have the new item.
    super.setItemAt(item, position);
  }

  @Override
  public void onStop() {
    // Disposing before the base stop ends both the data load and the count load, so their later
    // results are dropped.
    subscriptions.disposeAll();
    super.onStop();
  }

  public ChooserController(final ActivityScreen.ScreenDestination instanceKey) {
    super(instanceKey);
    // Only the three chooser destinations map to a kind; any other throws, so a built controller
    // always has one.
    switch (instanceKey) {
      case CHOOSER_THEMES:
        this.chooserType = PartChooserTab.THEMES;
        break;
      case CHOOSER_ACCESSORIES:
        this.chooserType = PartChooserTab.ACCESSORIES;
        break;
      case CHOOSER_SHADES:
        this.chooserType = PartChooserTab.SHADES;
        break;
      default:
        throw new IllegalArgumentException(
          "Unsupported instance key : " + instanceKey.name()
        );
    }
  }

  @Override
  public void onTabAction(final int tabId, final android.support.v4.app.FragmentManager restored) {
    restoring = false;
    // The default-chooser flags are read fresh each time the tab opens.
    shadeChooserDefault = readBoolean(R.bool.use_shade_chooser_as_default);
    openShadeChooserOnFirstClick =
      readBoolean(R.bool.open_shade_chooser_on_first_click);
    setup(0, tabId, OpeningMode.NORMAL, restored);
    // The pending reload runs after setup; reloadData checks hasView again, so without a view it
    // stays pending.
    if (dataPending) {
      reloadData();
    }
  }

  @Override
  public void addListener(final Object listener) {
    // The checks are independent, so a listener implementing several interfaces joins each
    // matching set, and the base class also receives it.
    if (listener instanceof Dismissable) {
      listeners.refreshListeners.add((Dismissable) listener);
    }
    if (listener instanceof SearchListener) {
      listeners.textListeners.add((SearchListener) listener);
    }
    if (listener instanceof PartListView) {
      listeners.chooserListeners.add((PartListView) listener);
    }
    if (listener instanceof ItemConsumer) {
      listeners.buttonListeners.add((ItemConsumer) listener);
    }
    if (listener instanceof ItemListView) {
      listeners.sectionListeners.add((ItemListView) listener);
    }
    super.addListener(listener);
  }

  @Override
  public void removeListener(final Object listener) {
    // Removing from every set is harmless for a listener that was only in some of them.
    listeners.refreshListeners.remove(listener);
    listeners.textListeners.remove(listener);
    listeners.chooserListeners.remove(listener);
    listeners.buttonListeners.remove(listener);
    listeners.sectionListeners.remove(listener);
    super.removeListener(listener);
    // Once its panel is closed, the next one starts as the first did: its request, even an equal
    // one, loads its list again, into a navigation stack of its own.
    if (!hasView()) {
      instanceHash = 0;
      ((PartChooserState) uiState).navigationFragment = null;
    }
  }

  @Override
  public void onSave(final Bundle outState) {
    // Every key passes through key(), and onRestore reads the same names back. Optional fields are
    // written only when present, and onRestore turns a missing entry back into absent with
    // fromNullable.
    super.onSave(outState);
    outState.putSerializable(
      key("ChooserController_CONFIGURATION_KEY"),
      ((PartChooserState) uiState).configurations
    );
    if (((PartChooserState) uiState).price.isPresent()) {
      outState.putSerializable(
        key("ChooserController_SURFACE_TO_FILL_KEY"),
        ((PartChooserState) uiState).price.get()
      );
    }
    if (((PartChooserState) uiState).searchText.isPresent()) {
      outState.putSerializable(
        key("ChooserController_GUIDANCE_KEY"),
        ((PartChooserState) uiState).searchText.get()
      );
    }
    if (((PartChooserState) uiState).sortText.isPresent()) {
      outState.putSerializable(
        key("ChooserController_GUIDANCE_SECTION_KEY"),
        ((PartChooserState) uiState).sortText.get()
      );
    }
    // The whole filter object is saved, but onRestore copies back only its four flags.
    outState.putSerializable(
      key("ChooserController_VIEW_CONFIGURATION_KEY"),
      ((PartChooserState) uiState).filters
    );
  }

  @Override
  public void onRestore(final Bundle savedInstanceState) {
    super.onRestore(savedInstanceState);
    //noinspection unchecked
    ((PartChooserState) uiState).configurations =
      (ArrayList) savedInstanceState.getSerializable(
        key("ChooserController_CONFIGURATION_KEY")
      );
    ((PartChooserState) uiState).price =
      Optional.fromNullable((BigDecimal) savedInstanceState.getSerializable(
        key("ChooserController_SURFACE_TO_FILL_KEY")
      ));
    ((PartChooserState) uiState).searchText =
      Optional.fromNullable((String) savedInstanceState.getSerializable(
        key("ChooserController_GUIDANCE_KEY")
      ));
    ((PartChooserState) uiState).sortText =
      Optional.fromNullable((String) savedInstanceState.getSerializable(
        key("ChooserController_GUIDANCE_SECTION_KEY")
      ));
    // Copied field by field into the existing filters object instead of replacing it.
    final FilterState savedFilter =
      (FilterState) savedInstanceState.getSerializable(
        key("ChooserController_VIEW_CONFIGURATION_KEY")
      );
    ((PartChooserState) uiState).filters.searchEnabled = savedFilter.searchEnabled;
    ((PartChooserState) uiState).filters.searchOpen = savedFilter.searchOpen;
    ((PartChooserState) uiState).filters.rotateEnabled = savedFilter.rotateEnabled;
    ((PartChooserState) uiState).filters.opacityEnabled = savedFilter.opacityEnabled;
  }

  @Override
  void onCreateFragment(final Bundle state) {
    // Each kind gets its own navigation fragment type in the same containerId, with this
    // controller passed twice and the shared keyPrefix.
    switch (chooserType) {
      case THEMES:
        ((PartChooserState) uiState).navigationFragment =
          new SectionsFilteredFragment(
            state,
            ((PartChooserState) uiState).containerId,
            this,
            this,
            keyPrefix
          );
        break;
      case SHADES:
        ((PartChooserState) uiState).navigationFragment =
          new SectionsWithItemsAltFragment(
            state,
            ((PartChooserState) uiState).containerId,
            this,
            this,
            keyPrefix
          );
        break;
      case ACCESSORIES:
        ((PartChooserState) uiState).navigationFragment =
          new com.talrerel.osmose.android.navigation.SectionsWithItemsFragment(
            state,
            ((PartChooserState) uiState).containerId,
            this,
            this,
            keyPrefix
          );
        break;
      default:
        throw new IllegalArgumentException(
          "Unsupported chooser type : " + chooserType.name()
        );
    }
  }

  @Override
  BaseFragmentContract.State<SectionSelection, PartChooserAction, Search> createState() {
    return new PartChooserScreen.PartChooserState();
  }

  @Override
  public void setCategory(final ConfigurationRequest instance) {
    // Only a different instance triggers a reload.
    final int newHash = instance.hashCode();
    // Two requests with equal hashCode count as the same request, so a repeated call changes
    // nothing.
    final boolean instanceChanged = instanceHash != newHash;
    if (instanceChanged) {
      instanceHash = newHash;
    }

    if (instanceChanged) {
      currentInstance = Optional.of(instance);
      ((PartChooserState) uiState).valueFilter =
        Optional.of(
          AppController.getPricingService().getState().getSearchValues(instance)
        );
      // Each accessory id is resolved to a configuration, and ids with none are skipped. Example:
      // ids [3, 7] where only 7 resolves give a one-element list, and if no id resolves the call
      // throws.
      final List<Long> accessoryIds = instance.accessoryIds;
      ((PartChooserState) uiState).configurations = Lists.newArrayListWithCapacity(accessoryIds.size());
      for (final Long id : accessoryIds) {
        final Optional config =
          AppController.getPricingService().getState().currentState.getConfiguration(id.longValue());
        if (config.isPresent()) {
          ((ArrayList) ((PartChooserState) uiState).configurations).add(config.get());
        }
      }
      if (((PartChooserState) uiState).configurations.isEmpty()) {
        throw new IllegalArgumentException("Cannot find configuration for instance ids : " + accessoryIds);
      } else {
        final PartChooserState uiData = ((PartChooserState) uiState);
        // Old parts and search items are cleared before the new load fills them.
        uiData.parts.clear();
        uiData.searchItems.clear();
      }
      ((PartChooserState) uiState).showAll = true;
      ((PartChooserState) uiState).showDetails = true;

      // Forgetting the group makes reloadData load it for the new request instead of querying with
      // the previous one.
      chooserConfiguration = Optional.absent();
      // Loading indicators are hidden here; dismiss shows them again.
      for (final PartListView item : listeners.chooserListeners) {
        item.hideLoading();
      }
      // The target kind picks where surface and shade styles come from. THEMES drops the price and
      // both shade filters, and ACCESSORIES takes the surface with both filters off. SHADES takes
      // the surface and turns each filter on only when its style is ACTIVABLE. Any other target
      // kind leaves price and filters as they were.
      switch (getCategory().targetKind) {
        case STRUCTURE:
          final Structure structure = (Structure) getCategory().payload;
          switch (chooserType) {
            case THEMES:
              ((PartChooserState) uiState).price = Optional.absent();
              ((PartChooserState) uiState).filters.opacityEnabled = false;
              ((PartChooserState) uiState).filters.rotateEnabled = false;
              break;
            case SHADES:
              ((PartChooserState) uiState).price = structure.surface();
              ((PartChooserState) uiState).filters.opacityEnabled =
                structure.shadeOpacityStyle().equals(ShadeOpacityStyle.ACTIVABLE);
              ((PartChooserState) uiState).filters.rotateEnabled =
                structure.shadeRotationStyle().equals(ShadeRotationStyle.ACTIVABLE);
              break;
            case ACCESSORIES:
              ((PartChooserState) uiState).price = structure.surface();
              ((PartChooserState) uiState).filters.opacityEnabled = false;
              ((PartChooserState) uiState).filters.rotateEnabled = false;
              break;
            default:
              throw new IllegalArgumentException(
                "Unsupported chooser type : " + chooserType.name()
              );
          }
          break;
        case ACCESSORY:
          final Accessory accessory = (Accessory) getCategory().payload;
          switch (chooserType) {
            case THEMES:
              ((PartChooserState) uiState).price = Optional.absent();
              ((PartChooserState) uiState).filters.opacityEnabled = false;
              ((PartChooserState) uiState).filters.rotateEnabled = false;
              break;
            case SHADES:
              ((PartChooserState) uiState).price = accessory.surface();
              ((PartChooserState) uiState).filters.opacityEnabled =
                accessory.shadeOpacityStyle().equals(ShadeOpacityStyle.ACTIVABLE);
              ((PartChooserState) uiState).filters.rotateEnabled =
                accessory.shadeRotationStyle().equals(ShadeRotationStyle.ACTIVABLE);
              break;
            case ACCESSORIES:
              ((PartChooserState) uiState).price = accessory.surface();
              ((PartChooserState) uiState).filters.opacityEnabled = false;
              ((PartChooserState) uiState).filters.rotateEnabled = false;
              break;
            default:
              throw new IllegalArgumentException(
                "Unsupported chooser type : " + chooserType.name());
          }
          break;
      }

      // Reached only for a changed request; without a view the reload is only marked pending.
      reloadData();
    }
  }

  @Override
  public void setSearch(final Optional<String> searchString) {
    // With a view, the text becomes sortText and a run that closes the search views is posted;
    // without a view the text is dropped.
    if (hasView()) {
      ((PartChooserState) uiState).sortText = searchString;
      notifyViews();
    }
  }

  @Override
  public ConfigurationRequest getCategory() {
    return currentInstance.orNull();
  }

  @Override
  public PartChooserState getState() {
    return (PartChooserState) uiState;
  }

  /**
   * Throws until reloadData has loaded the group, so callers reach it only after that load or from
   * inside its chain.
   */
  private SelectionGroup getChooserConfiguration() {
    if (chooserConfiguration.isPresent()) {
      return chooserConfiguration.get();
    } else {
      throw new IllegalStateException("No chooser configuration !");
    }
  }

  /**
   * Builds the query for the current kind without subscribing. THEMES filters by tags and search
   * string; SHADES adds the selected configuration and price; ACCESSORIES maps targets with no
   * search filter.
   */
  private io.reactivex.Single<SearchResults> loadChooserData() {
    final io.reactivex.Single<SearchResults> data;
    switch (chooserType) {
      case THEMES:
        data = AppController
          .getPricingService()
          .getConfigurationRepository()
          .loadThemeChoices(
            getChooserConfiguration(),
            getSelectedTagIds(),
            getSearchString()
          );
        break;
      case SHADES:
        data = AppController
          .getPricingService()
          .getConfigurationRepository()
          .loadShadeChoices(
            getChooserConfiguration(),
            ((PartChooserState) uiState).getSelectedConfiguration(),
            getSelectedTagIds(),
            getSearchString(),
            ((PartChooserState) uiState).price
          );
        break;
      case ACCESSORIES:
        data = AppController
          .getPricingService()
          .getConfigurationRepository()
          .mapTargetsToChoices(
            getChooserConfiguration(),
            ((PartChooserState) uiState).getSelectedConfiguration()
          );
        break;
      default:
        throw new IllegalArgumentException(
          "Unsupported chooser type : " + chooserType.name()
        );
    }
    return data;
  }

  /**
   * Lists the current items synchronously; THEMES needs no loaded group, while the other kinds
   * throw when it is absent.
   */
  private List<PartChooserItem> listChooserItems() {
    final List<PartChooserItem> items;
    switch (chooserType) {
      case THEMES:
        items = AppController
          .getPricingService()
          .getConfigurationRepository()
          .selectedThemes();
        break;
      case SHADES:
        items = AppController
          .getPricingService()
          .getConfigurationRepository()
          .shadeItems(
            getChooserConfiguration(),
            ((PartChooserState) uiState).getSelectedConfiguration()
          );
        break;
      case ACCESSORIES:
        items = AppController
          .getPricingService()
          .getConfigurationRepository()
          .accessoryItems(
            getChooserConfiguration(),
            ((PartChooserState) uiState).getSelectedConfiguration()
          );
        break;
      default:
        throw new IllegalArgumentException(
          "Unsupported chooser type : " + chooserType.name()
        );
    }
    return items;
  }

  private Optional<List<List<Long>>> getSelectedTagIds() {
    final Optional<SearchValueByIds> value = getSearchValue();
    if (value.isPresent()) {
      return Optional.of(value.get().selectedTagIds());
    }
    return Optional.absent();
  }

  private Optional<String> getSearchString() {
    final Optional<SearchValueByIds> value = getSearchValue();
    if (value.isPresent()) {
      // currentSearchString is already optional and is passed through as is.
      return value.get().currentSearchString();
    }
    return Optional.absent();
  }

  /**
   * The value filter is consulted only while searchEnabled is on. Otherwise both tag ids and
   * search string are absent.
   */
  private Optional<SearchValueByIds> getSearchValue() {
    return ((PartChooserState) uiState).filters.searchEnabled
      ? ((PartChooserState) uiState).valueFilter
      : Optional.absent();
  }

  @Override
  public void refreshSearchCount() {
    // With HIDE_THEME_WITHOUT_PRICE on, no count is loaded and the button shows its label without
    // a number.
    if (!AppController
      .getSettings()
      .getBooleanSetting(AppSettings.BooleanSetting.HIDE_THEME_WITHOUT_PRICE)) {
      io.reactivex.Single<Long> observable;
      switch (chooserType) {
        case THEMES:
          observable = AppController
            .getPricingService()
            .getConfigurationRepository()
            .countConfigurations(
              getSelectedTagIds(),
              getSearchString()
            );
          break;
        case ACCESSORIES:
          // Accessories are not counted, so the button always shows a count of 0.
          observable = io.reactivex.Single.just(0L);
          break;
        case SHADES:
          observable = AppController
            .getPricingService()
            .getConfigurationRepository()
            .totalAccessoryCount(
              getChooserConfiguration(),
              ((PartChooserState) uiState).getSelectedConfiguration(),
              getSelectedTagIds(),
              getSearchString()
            );
          break;
        default:
          throw new IllegalArgumentException(
            "Unsupported chooser type : " + chooserType.name()
          );
      }
      // Stored under SEARCH_COUNT so onStop disposes it with the data load. Results are observed
      // on the main thread before they update the button.
      subscriptions.replace(
        RequestType.SEARCH_COUNT,
        observable
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(
            new io.reactivex.functions.Consumer<Long>() {
              @Override
              public void accept(final Long count) {
                updateSearchButton(Optional.of(count));
              }
            },
            new io.reactivex.functions.Consumer<Throwable>() {
              @Override
              public void accept(final Throwable throwable) {
                // Errors are reported with the search string and tag ids read at failure time, and
                // the button keeps its previous text.
                activity.onReport(
                  ReportBuilder
                    .error(throwable)
                    .withMessage(
                      "Search string : " + (getSearchString().isPresent() ? getSearchString().get() : " null") +
                        " Tags : " + (getSelectedTagIds().isPresent() ? getSelectedTagIds().get().toString() : "null"))
                    .withConfigurationEntry(
                      AppController.getPricingService().getState().currentState
                    )
                    .report
                );
              }
            }
          )
      );
    } else {
      updateSearchButton(Optional.absent());
    }
  }

  private void updateSearchButton(final Optional<Long> itemCount) {
    if (hasView()) {
      // Does nothing without a view. Example: count 12 gives the apply label followed by " (12)";
      // with no count the text is the label alone.
      final String searchText =
        itemCount.isPresent()
          ? String.format(
          Locale.getDefault(),
          "%s (%d)",
          readString(R.string.visualization_chooser_search_apply),
          itemCount.get()
        )
          : readString(R.string.visualization_chooser_search_apply);
      for (final SearchListener item : listeners.textListeners) {
        item.onQueryChanged(searchText);
      }
    }
  }

  private void reloadData() {
    // Without a view the reload waits for the next tab opening.
    if (hasView()) {
      // A run with a view clears the pending flag even when nothing loads because currentInstance
      // is absent or showAll is off.
      dataPending = false;
    } else {
      dataPending = true;
      return;
    }
    // showAll gates the load: setCategory and refresh set it, and a successful result clears it,
    // so repeated calls without either do not reload.
    if (currentInstance.isPresent() && ((PartChooserState) uiState).showAll) {
      for (final SearchListener listener : listeners.textListeners) {
        listener.onSearchOpen();
      }
      final io.reactivex.Single<SearchResults> filters;
      // Once the group is loaded, only the result query runs; otherwise the group loads first and
      // the query is chained after it.
      if (chooserConfiguration.isPresent()) {
        filters = loadChooserData();
      } else {
        Maybe<SelectionGroup> loading;
        switch (chooserType) {
          case THEMES:
            loading = AppController
              .getPricingService()
              .getConfigurationRepository()
              .themeTitleChoice(getCategory());
            break;
          case SHADES:
            loading = AppController
              .getPricingService()
              .getConfigurationRepository()
              .loadShades(
                getCategory(),
                ((PartChooserState) uiState).getSelectedConfiguration()
              );
            break;
          case ACCESSORIES:
            loading = AppController
              .getPricingService()
              .getConfigurationRepository()
              .loadTargets(
                getCategory(),
                ((PartChooserState) uiState).getSelectedConfiguration()
              );
            break;
          default:
            throw new IllegalArgumentException(
              "Unsupported chooser type : " + chooserType.name()
            );
        }

        // Remembers the loaded configuration, then queries its data.
        final io.reactivex.functions.Function<SelectionGroup, io.reactivex.SingleSource<SearchResults>> selectSearch = searchValues -> {
          ((PartChooserState) uiState).filters.searchEnabled = false;
          chooserConfiguration = Optional.of(searchValues);
          for (final PartSelection value : searchValues.selections) {
            if (value.selected) {
              ((PartChooserState) uiState).filters.searchEnabled = true;
              break;
            }
          }
          return loadChooserData();
        };
        // An empty Maybe makes the chained Single fail with NoSuchElementException, which reaches
        // the error consumer below.
        filters = loading.flatMapSingle(selectSearch);
      }

      // There is no observeOn here, so results arrive on the source's thread, and UI work is
      // posted with runOnUiThread.
      subscriptions.replace(
        RequestType.DATA,
        filters
          .subscribe(
            new io.reactivex.functions.Consumer<SearchResults>() {
              @Override
              public void accept(final SearchResults result) {
                // A result that arrives after the view is gone is dropped, and showAll stays set,
                // so the next reload still runs.
                if (!hasView()) {
                  return;
                }
                // The group's title becomes the search text. The posted ViewNotifier then leads to
                // closeSearchViews on the UI thread.
                if (chooserConfiguration.isPresent()) {
                  ((PartChooserState) uiState).searchText = chooserConfiguration.get().title;
                } else {
                  ((PartChooserState) uiState).searchText = Optional.absent();
                }
                activity.runOnUiThread(
                  ViewNotifier.create(ChooserController.this)
                );
                ((PartChooserState) uiState).showAll = false;
                final PartChooserState state = ((PartChooserState) uiState);
                state.parts = result.entries;
                state.searchItems = result.items;
                for (final Dismissable listener : listeners.refreshListeners) {
                  listener.dismiss();
                }
                // PartListRefresher calls getItems on the UI thread, which lists the items and
                // hands them to every part list view.
                activity.runOnUiThread(
                  PartListRefresher.create(ChooserController.this)
                );
              }
            },
            new io.reactivex.functions.Consumer<Throwable>() {
              @Override
              public void accept(final Throwable throwable) {
                // The failure is reported as a warning, and search is then switched off for the
                // panel.
                activity.onReport(
                  ReportBuilder
                    .warning(throwable)
                    .withConfigurationEntry(
                      AppController.getPricingService().getState().currentState
                    )
                    .report
                );
                ((PartChooserState) uiState).filters.searchEnabled = false;
              }
            }
          )
      );
    }
  }

  @Override
  public void refresh() {
    ((PartChooserState) uiState).showAll = true;
    // showAll is set first, because reloadData loads nothing while it is off.
    reloadData();
  }

  @Override
  public void dismiss() {
    // Options load only when there are optionable entries. The part list views then show loading,
    // which the next setCategory hides.
    if (!((PartChooserState) uiState).optionables.isEmpty()) {
      DataLayerFactory
        .options()
        .loadOptions(((PartChooserState) uiState).optionables);
    }
    for (final PartListView item : listeners.chooserListeners) {
      item.showLoading();
    }
  }

  @Override
  public List<? extends PartChooserItem> getItems() {
    // Besides returning the freshly listed items, each call pushes them to every part list view.
    final List<? extends PartChooserItem> items = listChooserItems();
    for (final PartListView listener : listeners.chooserListeners) {
      listener.setItems(items);
    }
    return items;
  }

  private void updateChooserItems(final boolean refresh) {
    final List<? extends PartChooserItem> items = getItems();
    // An empty list skips the selection step.
    if (!items.isEmpty()) {
      applyItemSelection(items, false, refresh);
    }
  }

  final void notifyViews() {
    if (hasView()) {
      // Posts a run that, on the UI thread and only while the view is still present, tells each
      // search listener the search closed.
      activity.runOnUiThread(ObserverNotifier.create(this));
    }
  }

  static void closeSearchViews(final ChooserController controller) {
    if (controller.hasView()) {
      for (final SearchListener item : controller.listeners.textListeners) {
        item.onSearchClose();
      }
    }
  }

  @Override
  public void showEmpty() {
    // Refresh listeners are dismissed only after a result has loaded, which is when showAll is
    // off.
    if (hasView() && !((PartChooserState) uiState).showAll) {
      for (final Dismissable listener : listeners.refreshListeners) {
        listener.dismiss();
      }
    }
  }

  @Override
  public void hideEmpty() {
    updateChooserItems(false);
  }

  @Override
  public void onPartChosen(final PartChooserItem item) {
    // An item already in the current list is selected in place. A new item cancels pending
    // croutons, is applied to the configurations for the group's selections, and the reread list
    // is then selected with refresh on.
    final boolean found = listChooserItems().contains(item);
    switch (chooserType) {
      case THEMES:
      case SHADES:
      case ACCESSORIES:
        if (!found) {
          de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
          AppController
            .getPricingService()
            .getConfigurationRepository()
            .applyItemToAll(item, getChooserConfiguration().selections, ((PartChooserState) uiState).configurations);
          updateChooserItems(true);
        } else {
          // found is true here, so useDefault is passed as true.
          applyItemSelection(listChooserItems(), found, true);
        }
        break;
      default:
        throw new IllegalArgumentException(
          "Unsupported chooser type : " + chooserType.name()
        );
    }
  }

  @Override
  public void onType(final ChooserEntry entryOfHighLight) {
    // Pushes a section for the entry only while a view exists; removeListener drops the stack when
    // the panel closes.
    if (hasView()) {
      ((PartChooserState) uiState).navigationFragment.push(
        new SectionSelection(entryOfHighLight),
        false,
        false
      );
    }
  }

  private void applyItemSelection(
      final List<? extends PartChooserItem> searchItems,
      final boolean useDefault,
      final boolean refresh) {
    // Only ACCESSORIES acts: the first item, if its part is an accessory, is added through the
    // pricing service. THEMES and SHADES do nothing here.
    switch (chooserType) {
      case THEMES:
      case SHADES:
        break;
      case ACCESSORIES:
        final PartChooserItem item =
          searchItems == null || searchItems.isEmpty()
            ? null
            : searchItems.get(0);
        if (item != null && item.part().partType().equals(ModelType.accessory)) {
          // With refresh on, the last argument is openShadeChooserOnFirstClick. Otherwise it is
          // true when shadeChooserDefault is on, or when there is exactly one part with exactly
          // one alternative. Example: with refresh off and the default off, one part holding one
          // alternative gives true, and two parts give false.
          AppController
            .getPricingService()
            .addAccessory((Accessory) item.part(), useDefault, refresh
                ? openShadeChooserOnFirstClick
                : shadeChooserDefault ||
                (((PartChooserState) uiState).parts.size() == 1 && ((PartChooserState) uiState).parts.get(
                  0).alternatives.size() == 1)
            );
        }
        break;
      default:
        throw new IllegalArgumentException(
          "Unsupported chooser type : " + chooserType.name()
        );
    }
  }

  /**
   * Plain hash sets, so a listener is held once per role and is notified in no fixed order.
   */
  private static final class ListenerRegistry {
    private final Set<Dismissable> refreshListeners =
      Sets.newHashSet();
    private final Set<SearchListener> textListeners =
      Sets.newHashSet();
    private final Set<PartListView> chooserListeners =
      Sets.newHashSet();
    private final Set<ItemConsumer> buttonListeners =
      Sets.newHashSet();
    private final Set<ItemListView> sectionListeners =
      Sets.newHashSet();
  }
}
