/*
 * Presents the home screen: it works out what the primary and secondary buttons open, streams
 * trend and homepage slides into shared view state, and relays slide and photo-point selections
 * between registered views. addSlide, also reached through onLoading with no view, fills both
 * HomeSelection entries while the controller is not active and then sets ready. onCreateScreen
 * starts the slide load and onStopScreen disposes all pending loads. Slide views and point
 * callbacks live in two sets, and a selection change is pushed to every member except the one that
 * caused it. Shortcuts are dispatched on their type to the configurator, catalog, AR, whitepage or
 * barcode screens.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.Context;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.BarcodeActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.mvp.screens.SlideView;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.tracking.Tracking;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ConfigurationLoader;
import com.talrerel.osmose.android.util.Labels;
import com.talrerel.osmose.android.util.views.PhotoPointCallback;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.database.tables.HomepageTable;
import com.talrerel.osmose.core.database.tables.TrendsTable;
import com.talrerel.osmose.core.cache2.CacheDatabase;

import java.util.HashSet;
import java.util.Set;

public final class HomeController extends BaseFragment implements HomeView {
  /**
   * Pending loads: the slide stream and category lookup under SlideSource keys. The same map is
   * handed to ConfiguratorOpener and ConfigurationLoader, and onStopScreen disposes everything in
   * it.
   */
  private final DisposableMap subscriptions = new DisposableMap();
  /**
   * Button selections, loaded slides and the selected slide; getSelection hands out this same
   * object.
   */
  private final HomeState viewState = new HomeState();
  /**
   * Slide views recorded by addSlide; onLoaded, showSlide and the completion of the slide load
   * notify them.
   */
  private final Set<SlideView> listeners = new HashSet<>();

  /**
   * Last point given to notifySelection, kept so register can pass it to a callback added later;
   * absent means no point is selected.
   */
  private Optional<PhotoPointOfInformation> photoPointOfInformation = Optional.absent();
  private final Set<PhotoPointCallback> pointViews = new HashSet<>();

  @SuppressWarnings("WeakerAccess")
  public HomeController(final ActivityScreen.ScreenDestination screenDestination) {
    super(screenDestination);
  }

  @Override
  public void onLoading() {
    // A null view only computes the button selections and registers no listener.
    addSlide(null);
  }

  @Override
  public void addSlide(final SlideView view) {
    // Selections are built only while isActive() is false; an active controller just records the
    // view.
    if (!isActive()) {
      openingMode = OpeningMode.NORMAL;
      // The catalog may be null, which selects the CATALOGS button below.
      Catalog catalog = DataLayerFactory.catalogs().getCatalog(true);
      final HomeSelection primary = viewState.primary;
      Context context = activity;
      // Reset first so that, with displayPrimaryButton off, the primary selection stays in its
      // reset state instead of keeping older values.
      primary.reset();
      if (DataLayerFactory.version().loadVersion().displayPrimaryButton) {
        // Branch order matters: no catalog gives CATALOGS, the use_springboard resource takes
        // precedence over a primary binding, then a bound category, then a catalog with main
        // categories, and otherwise the catalog list.
        if (catalog == null) {
          primary.kind = SlideKind.CATALOGS;
          primary.label = context.getString(R.string.home_primary_button_catalogs);
        } else if (context.getResources().getBoolean(R.bool.use_springboard)) {
          primary.kind = SlideKind.SPRINGBOARD;
          if (catalog.hasPrimaryBinding()) {
            // bindCategory throws IllegalArgumentException for an unknown category id, which stops
            // addSlide before ready is set.
            bindCategory(context, primary, catalog.primaryBinding());
          } else {
            primary.catalog = catalog;
            primary.company = Repositories.companies().findByCatalog(catalog);
            primary.label = context.getString(R.string.home_primary_button_catalogs);
          }
        } else if (catalog != null && catalog.hasPrimaryBinding()) {
          primary.kind = SlideKind.CATEGORY;
          bindCategory(context, primary, catalog.primaryBinding());
        } else if (DataLayerFactory.version().hasMainCategories()) {
          primary.kind = SlideKind.CATALOG;
          primary.catalog = catalog;
          primary.company = Repositories.companies().findByCatalog(catalog);
          primary.label = context.getString(R.string.home_primary_button_catalogs);
        } else {
          primary.kind = SlideKind.CATALOGS;
          primary.label = context.getString(R.string.home_primary_button_catalogs);
        }
      }
      final HomeSelection secondary = viewState.secondary;
      context = activity;
      // Same reset rule as the primary: with displaySecondaryButton off, the secondary selection
      // stays reset.
      secondary.reset();
      if (DataLayerFactory.version().loadVersion().displaySecondaryButton) {
        // A bound secondary category wins; otherwise the button opens the slides.
        if (catalog != null && catalog.hasSecondaryBinding()) {
          secondary.kind = SlideKind.CATEGORY;
          bindCategory(context, secondary, catalog.secondaryBinding());
        } else {
          secondary.kind = SlideKind.SLIDES;
          secondary.label = context.getString(R.string.home_secondary_button_slides);
        }
      }

      ready = true;
    }
    // The view is recorded even when the selections were already built, so later notifications
    // reach it.
    if (view != null) {
      listeners.add(view);
    }
  }

  @Override
  public void onSave(final Bundle outState) {
    super.onSave(outState);
    // Both selections are stored under fragment-scoped keys so that onRestore can copy them back.
    outState.putSerializable(key("PRIMARY_BINDING_KEY"), viewState.primary);
    outState.putSerializable(key("SECONDARY_BINDING_KEY"), viewState.secondary);
  }

  @Override
  public void onRestore(final Bundle savedInstanceState) {
    super.onRestore(savedInstanceState);
    if (savedInstanceState != null) {
      // Values are copied into the existing final selection objects rather than replacing them, so
      // getSelection keeps returning the same state.
      viewState.primary.copyFrom(
          (HomeSelection) savedInstanceState.getSerializable(key("PRIMARY_BINDING_KEY"))
      );
      viewState.secondary.copyFrom(
          (HomeSelection) savedInstanceState.getSerializable(key("SECONDARY_BINDING_KEY"))
      );
    }
  }

  @Override
  public void onCreateScreen() {
    // An inactive controller skips both the base class call and the load.
    if (!isActive()) {
      return;
    }
    super.onCreateScreen();
    // Slides are loaded only when none are held, so a screen created again reuses the slides
    // already collected.
    if (viewState.slides.size() <= 0) {
      final TrendsTable trendsTable =
          (TrendsTable) Repositories.instance.cache.getCache(CacheDatabase.CacheType.TRENDS);
      // sorted() gathers every trend before emitting any, so trends arrive in natural order only
      // after the trend table has been fully read on the io scheduler.
      final io.reactivex.Flowable<HomeSlide> trends = io.reactivex.Flowable
          .create(emitter -> TrendsTable.emitTrends(trendsTable, emitter), io.reactivex.BackpressureStrategy.BUFFER)
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .sorted()
          .cast(HomeSlide.class);
      // Homepage slides are read only after the sorted trends complete, and they are appended in
      // the order the table emits them.
      final HomepageTable homepageTable =
          (HomepageTable) Repositories.instance.cache.getCache(CacheDatabase.CacheType.HOMEPAGES);
      // Trend and homepage slides share one subscription stored under the TRENDS key, so
      // onStopScreen's disposeAll ends both.
      subscriptions.replace(
          SlideSource.TRENDS,
          trends
              .concatWith(
                  io.reactivex.Flowable
                      .create(emitter -> HomepageTable.emitHomepages(homepageTable, emitter), io.reactivex.BackpressureStrategy.BUFFER)
                      .cast(HomeSlide.class)
              )
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(
                  viewState.slides::add,
                  throwable -> activity.onReport(ReportBuilder.warning(throwable).report),
                  () -> {
                    // Completion shows the content only if the controller is still active. Slides
                    // were added on the main thread before this runs, and an error skips it and
                    // reports a warning instead.
                    if (isActive()) {
                      for (final SlideView slideView : listeners) {
                        slideView.showContent();
                      }
                    }
                  }
              )
      );
    }
  }

  @Override
  public void onStopScreen() {
    // Pending loads are disposed before the base class handles the stop.
    subscriptions.disposeAll();
    super.onStopScreen();
  }

  @Override
  public void removeSlide(final SlideView view) {
    // The same object is removed from both sets, so a view registered as both a slide view and a
    // point callback is dropped from both.
    listeners.remove(view);
    pointViews.remove(view);
  }

  @Override
  public void onLoaded() {
    if (!isActive()) {
      return;
    }
    // Clears the point selection for every point callback before telling each slide view that
    // comments were selected.
    notifySelection(Optional.absent(), Optional.absent());
    for (final SlideView listener : listeners) {
      listener.onCommentsSelected();
    }
  }

  @Override
  public HomeState getSelection() {return viewState;}

  @Override
  public void showSlide(
      final Optional<SlideView> origin,
      final HomeSlide slide,
      final int previous
  ) {
    if (!isActive()) {
      return;
    }
    // A null slide is stored as absent.
    viewState.selectedSlide = Optional.fromNullable(slide);
    for (final SlideView slideListener : listeners) {
      // The origin view already shows the slide, so only the other listeners are told, with
      // previous passed through; with no origin, every listener is told.
      if (!origin.isPresent() || slideListener != origin.get()) {
        slideListener.showSelectedSlide(previous);
      }
    }
    // Changing the slide resets the point selection only when photoPointOfInformation is present.
    if (photoPointOfInformation.isPresent()) {
      notifySelection(Optional.absent(), Optional.absent());
    }
  }

  @Override
  public void refresh() {
    // The loop repeats only when the video help was enabled but not taken; every other path
    // returns, and an inactive controller does nothing.
    while (isActive()) {
      final boolean shouldDisplayVideoHelp = AppPreferences.shouldShowHelp(
          "HOME_SCREEN_VIDEO_ID"
      );
      if (shouldDisplayVideoHelp) {
        final boolean hasReadVideoHelp = activity.consumeValue("HOME_SCREEN_VIDEO_ID");
        if (!hasReadVideoHelp) {
          // The activity did not take the video help: disable it and check the other helps.
          AppPreferences.disableHelp("HOME_SCREEN_VIDEO_ID");
        } else {
          // The activity took the video help.
          return;
        }
      } else {
        final boolean shouldDisplayCatalogHelp = AppPreferences.shouldShowHelp(
            "HOME_SCREEN_CATALOG_ID"
        );
        if (shouldDisplayCatalogHelp) {
          activity.consumeValue("HOME_SCREEN_CATALOG_ID");
        } else {
          final boolean shouldDisplayDrawerHelp = AppPreferences.shouldShowHelp(
              "HOME_SCREEN_DRAWER_ID"
          );
          if (shouldDisplayDrawerHelp) {
            activity.consumeValue("HOME_SCREEN_DRAWER_ID");
          }
        }
        // At most one of the remaining helps is handed to the activity, then leave the method.
        return;
      }
    }
  }

  @Override
  public void notifySelection(
      final Optional<PhotoPointCallback> origin,
      final Optional<PhotoPointOfInformation> pointOfInformation
  ) {
    if (!isActive()) {
      return;
    }
    // Stored before notifying, even when no callback is registered, so that register can replay
    // it.
    photoPointOfInformation = pointOfInformation;
    for (final PhotoPointCallback slideListener : pointViews) {
      if (!origin.isPresent() || slideListener != origin.get()) {
        slideListener.accept(pointOfInformation);
      }
    }
  }

  @Override
  public void register(final PhotoPointCallback view) {
    pointViews.add(view);
    // Pushes the current point at once, so a callback added late matches the others.
    view.accept(photoPointOfInformation);
  }

  @Override
  public void unregister(final PhotoPointCallback view) {
    pointViews.remove(view);
  }

  @Override
  public void dismiss() {
    // Turning off the video help lets refresh move on to the catalog or drawer help.
    AppPreferences.disableHelp("HOME_SCREEN_VIDEO_ID");
    refresh();
  }

  @Override
  public void onShortcut(final HomePageShortcut shortcut) {
    if (!isActive()) {
      return;
    }
    // A null shortcut clears the point selection and opens nothing.
    if (shortcut == null) {
      notifySelection(Optional.absent(), Optional.absent());
      return;
    }
    switch (shortcut.type()) {
      case FURNITURE:
        // The shortcut's categoryId is passed as the configuration id and loaded in clean config
        // mode; failures are reported as errors.
        ConfiguratorOpener
            .openConfigurationById(
                subscriptions,
                shortcut.categoryId,
                Optional.absent(),
                ProjectState.LoadMode.CLEAN_LOAD_CONFIG,
                Optional.absent(),
                throwable -> activity.onReport(
                    ReportBuilder.error(throwable).report
                )
            );
        break;
      case CATEGORY:
        // The shortcut is tracked only when a shortcut tracker is present.
        if (Tracking.instance.shortcutTracker.isPresent()) {
          Tracking.instance.shortcutTracker.get().track(shortcut);
        }
        // Kept under the SHORTCUT key, so a later category shortcut replaces this one and onStopScreen
        // disposes it. The result is posted to the UI thread because the activity is started from
        // it.
        subscriptions.replace(
            SlideSource.SHORTCUT,
            CatalogDisplayState
                .fromDeepLink(activity, shortcut.getTargetId())
                .subscribe(
                    result -> activity.runOnUiThread(CatalogOpener.of(HomeController.this, result)),
                    throwable -> activity.onReport(ReportBuilder.error(throwable).report)
                )
        );
        break;
      case AR:
        // A fresh project opened in AR mode, loaded clean with its transformations.
        final ProjectState project = new ProjectState();
        project.loadMode = ProjectState.LoadMode.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
        project.mode3d = Optional.of(Mode3d.AR);
        ConfiguratorOpener.openRequest(project);
        break;
      case WHITEPAGE:
        // When the enable_whitepage resource is false, this shortcut does nothing.
        if (readBoolean(R.bool.enable_whitepage)) {
          final ProjectState projectWithWhitepage = new ProjectState();
          projectWithWhitepage.loadMode =
              ProjectState.LoadMode.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
          projectWithWhitepage.mode3d = Optional.of(Mode3d.WHITEPAGE_CAMERA);
          ConfiguratorOpener.openRequest(projectWithWhitepage);
        }
        break;
      case QR_CODES:
        BarcodeActivity.start(activity);
        break;
      default:
        // Types with no case here throw.
        throw new IllegalArgumentException("Unsupported shortcut type : " + shortcut.type());
    }
  }

  @Override
  public void addFurniture(final Furniture piece) {
    // Opens the catalog on this piece, passing the home screen title; nothing happens while
    // inactive.
    if (isActive())
      CatalogActivity.startForFurniture(activity, piece, Optional.of(readString(R.string.title_activity_home)));
  }

  @Override
  public void removeFurniture(final Furniture piece) {
    if (!isActive())
      return;
    // Loads the configuration for the piece's id through the shared subscriptions; a failure is
    // reported as a warning that names the piece.
    ConfigurationLoader.loadConfiguration(
        activity,
        subscriptions,
        piece.id(),
        null,
        throwable ->
            activity.onReport(
                ReportBuilder
                    .warning(throwable)
                    .withFurniture(piece)
                    .report
            )
    );
  }

  /**
   * Fills the category, catalog, company and label of a selection from the category with the given
   * id. It throws IllegalArgumentException when the repository has no such category, so addSlide
   * stops there.
   */
  private static void bindCategory(
      final Context context,
      HomeSelection binding,
      final long categoryId
  ) {
    final Category category = Repositories.categories().findById(categoryId);
    if (category == null) {
      throw new IllegalArgumentException("Bound category cannot be retrieved : " + categoryId);
    }
    binding.category = category;
    binding.catalog = category.catalog();
    binding.company = Repositories.companies().findByCategory(category);
    binding.label = Labels.categoryLabel(context, category);
  }

  /**
   * Keys for the subscriptions map: TRENDS holds the slide stream and SHORTCUT the category
   * deep-link lookup.
   */
  private enum SlideSource {TRENDS, SHORTCUT}
}
