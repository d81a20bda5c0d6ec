/*
 * Holds the one AppController built by init, and through static getters serves its AppSettings and
 * the four service objects it owns. init must run before any getter, because every getter reads
 * the static instance that init sets. As the ControllerInterface handed to Model, it answers
 * catalog, accessory and shade queries through DataLayerFactory and reads display flags from the
 * settings. Three of those boolean settings are cached on first use.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.project.persistence.DefaultProjectPersister;
import com.talrerel.osmose.core.project.persistence.ProjectPersister;
import com.talrerel.osmose.core.project.quote.DefaultQuoteGenerator;
import com.talrerel.osmose.core.project.quote.QuoteGenerator;
import com.talrerel.osmose.core.cart.email.CartEmailHelper;
import com.talrerel.osmose.core.cart.email.RecapService;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.storage.StorageStatus;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

/**
 * Facility for class exposing methods using the currently running {@link AppSettings}.
 *
 */
public final class AppController implements ControllerInterface {

  private final AppSettings settings;
  private final RecapService recapService = new CartEmailHelper();
  private final EditorPresenter pricingService = new ProjectPresenter();
  private final ProjectPersister viewStateService = new DefaultProjectPersister();
  private final QuoteGenerator projectService = new DefaultQuoteGenerator();

  /**
   * Boolean settings values keep in memory once retrieved for the first time.
   */
  private Boolean approximativeMatchingCache;
  private Boolean hidePartsTargetsCache;
  private Boolean hideDatasheetLinksCache;

  private AppController(final AppSettings settings) {
    this.settings = settings;
  }

  /**
   * Singleton instance.
   */
  private static AppController instance;

  /**
   * Initialize app with given context.
   */
  public static void init(final ApplicationContext context) {
    // The context is initialized before its action, models, files, storage and analytics are read,
    // and it is released only after all of them have been used.
    context.init();
    // The instance is set before Model.initialize, which receives it, and before the recap flag
    // below calls getSettings, which reads it.
    instance = new AppController(context.getAction());
    Model.initialize(context.getModels(), context.getFiles(), instance);
    final StorageStatus storageStatus = context.getStorage();
    // Storage is set up only the first time: if a StorageProvider already exists, a later init
    // keeps it and neither creates Repositories nor re-initializes DataLayerFactory.
    if(StorageProvider.instance == null) {
      StorageProvider.instance = new StorageProvider(storageStatus);
      if(Repositories.instance == null) {
        Repositories.instance = new Repositories();
      }
      // DataLayerFactory gets the provider just created, so this class's catalog and theme lookups
      // read through it.
      DataLayerFactory.init(StorageProvider.instance);
    }
    AnalyticsTracker.setTracker(context.getAnalytics());
    // Copied once into a static field, so this flag reflects the settings as they were at init.
    ModelConfiguration.displayAccessoriesInRecap =
        getSettings().getBooleanSetting(AppSettings.BooleanSetting.DISPLAY_ACCESSORIES_IN_RECAP);
    context.release();
  }

  /**
   * Get app settings.
   */
  public static AppSettings getSettings() {
    return instance.settings;
  }

  public static RecapService getRecapService() {
    return instance.recapService;
  }

  public static EditorPresenter getPricingService() {
    return instance.pricingService;
  }

  public static ProjectPersister getViewStateService() {
    return instance.viewStateService;
  }

  public static QuoteGenerator getProjectService() {
    return instance.projectService;
  }

  @Override
  public final Catalog mainCatalog() {
    return DataLayerFactory.catalogs().getCatalog(false);
  }

  @Override
  public final AccessoryConfig accessoryConfigFor(
      final long furnitureId,
      final Optional<Long> assemblyId
  ) {
    // A present assembly id decides alone. Otherwise the furniture gets MULTIPLE_ACCESSORIES if
    // the accessory store reports its id, and NO_CONFIG if not. For example, no assembly id and a
    // furniture id of 42 that has accessories gives MULTIPLE_ACCESSORIES.
    return assemblyId.isPresent()
           ? DataLayerFactory.assemblyThemes().getAccessoryConfig(assemblyId.get())
           : (DataLayerFactory.accessories().exists(furnitureId)
              ? AccessoryConfig.MULTIPLE_ACCESSORIES
              : AccessoryConfig.NO_CONFIG);
  }

  @Override
  public final ShadeConfig shadeConfigFor(final long furnitureId) {
    return DataLayerFactory.dressingThemes().shadeConfig(furnitureId);
  }

  @Override
  public final boolean canDisplayPoicButton() {
    // True only when the POI menu mode in the settings is FULL_POI; every other mode gives false.
    return getSettings().getPoiMode().equals(PoiPlacementController.PoiMenuMode.FULL_POI);
  }

  @Override
  public final boolean forceHideDatasheetWebLink() {
    // A null field means the setting has not been read yet. After the first call the stored value
    // is returned, so this method never sees a later change to the setting.
    if(hideDatasheetLinksCache == null) {
      hideDatasheetLinksCache =
          getSettings().getBooleanSetting(AppSettings.BooleanSetting.HIDE_DATASHEET_WEB_LINKS);
    }
    return hideDatasheetLinksCache;
  }

  @Override
  public final boolean forceHidePartsTargets() {
    // Same lazy, read-once caching as the datasheet flag.
    if(hidePartsTargetsCache == null) {
      hidePartsTargetsCache =
          getSettings().getBooleanSetting(AppSettings.BooleanSetting.HIDE_PARTS_TARGETS);
    }
    return hidePartsTargetsCache;
  }

  @Override
  public final boolean enableApproximativeAccessoryMatching() {
    // Same lazy, read-once caching as the datasheet flag.
    if(approximativeMatchingCache == null) {
      approximativeMatchingCache =
          getSettings().getBooleanSetting(AppSettings.BooleanSetting.ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING);
    }
    return approximativeMatchingCache;
  }
}
