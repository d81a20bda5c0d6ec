/*
 * Builds and caches one data layer object per DataLayerType, creating each by reflection on first
 * request and keeping it in a per-factory map. init sets a single shared factory, and every static
 * shortcut (accessories(), findDataLayer and the rest) routes through it, so init must run before
 * any of them; create gives an independent factory with its own cache. The typed getters only cast
 * the result of getDataLayer to the class listed for that type in the enum, and each layer is
 * constructed with the factory that made it, which also exposes the DataSource.
 */
package com.talrerel.osmose.core.cache3;

import com.talrerel.osmose.core.c.d.DataSource;
import com.talrerel.osmose.core.configuration.ConfigurationLoader;
import com.talrerel.osmose.core.configuration.ProjectStore;
import com.talrerel.osmose.core.configuration.TagStore;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.loaders.AccessoryConfigCache;
import com.talrerel.osmose.core.loaders.AccessoryLoader;
import com.talrerel.osmose.core.loaders.AssemblyLocationLoader;
import com.talrerel.osmose.core.loaders.AssemblyThemeLinkReader;
import com.talrerel.osmose.core.loaders.CatalogCache;
import com.talrerel.osmose.core.loaders.DefaultCache;
import com.talrerel.osmose.core.loaders.DefaultLoader;
import com.talrerel.osmose.core.loaders.DocumentLoader;
import com.talrerel.osmose.core.loaders.EcolixOptionLoader;
import com.talrerel.osmose.core.loaders.FurnitureLoader;
import com.talrerel.osmose.core.loaders.ItemLoader;
import com.talrerel.osmose.core.loaders.OptionLoader;
import com.talrerel.osmose.core.loaders.OptionableLinker;
import com.talrerel.osmose.core.loaders.PriceConfigurableLoader;
import com.talrerel.osmose.core.loaders.PriceConfigurationLoader;
import com.talrerel.osmose.core.loaders.ProductSheetFieldLoader;
import com.talrerel.osmose.core.loaders.ServerCaptureLoader;
import com.talrerel.osmose.core.loaders.ShadeIdLoader;
import com.talrerel.osmose.core.loaders.ShadeLoader;
import com.talrerel.osmose.core.loaders.StructureLoader;
import com.talrerel.osmose.core.loaders.ThemeLoader;
import com.talrerel.osmose.core.loaders.VersionLoader;
import com.talrerel.osmose.core.loaders.ZoneLoader;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class DataLayerFactory {

  /**
   * Shared factory behind the static shortcuts; it stays null until init runs, and calling a
   * shortcut while it is null throws NullPointerException.
   */
  private static DataLayerFactory instance;

  /**
   * Only the first call takes effect; later calls, even with another DataSource, keep the existing
   * factory and its cached layers.
   */
  public static void init(DataSource dataSource) {
    if (instance == null) instance = new DataLayerFactory(dataSource);
  }

  /**
   * Returns a fresh factory with an empty cache that is not stored in the shared field, so its
   * layers are distinct from those reached through the static shortcuts.
   */
  public static DataLayerFactory create(DataSource dataSource) {
    return new DataLayerFactory(dataSource);
  }

  /**
   * Layer cache keyed by type; getDataLayer fills it on demand and nothing removes entries, so a
   * type yields the same object for the life of this factory.
   */
  private final Map<DataLayerType, DataLayer> dataLayers = new HashMap<>();

  /**
   * Static lookup on the shared factory that works for any type, including the five with no typed
   * getter: ASSEMBLY_THEME_LINKS, COLLECTIONS, DYNAMIC_FIELD_LINKS, FURNITURE_VARIANT_LINKS and
   * PRICE_CONFIGURATION_LINKS.
   */
  public static DataLayer findDataLayer(DataLayerType datalayerToFind) {
    return instance.getDataLayer(datalayerToFind);
  }

  /**
   * Each static shortcut from here on delegates to the matching typed getter of the shared
   * factory.
   */
  public static AccessoryLoader accessories() {
    return instance.getAccessories();
  }

  public static AccessoryConfigCache assemblyThemes() {
    return instance.getAssemblyThemes();
  }

  public static CatalogCache catalogs() {
    return instance.getCatalogs();
  }

  public static ConfigurationLoader configurations() {
    return instance.getConfigurations();
  }

  public static ThemeLoader dressingThemes() {
    return instance.getDressingThemes();
  }

  public static ShadeIdLoader dressingThemeLinks() {
    return instance.getDressingThemeLinks();
  }

  public static DocumentLoader documents() {
    return instance.getDocuments();
  }

  public static CaptureManager environments() {
    return instance.getEnvironments();
  }

  public static FurnitureLoader furnitures() {
    return instance.getFurnitures();
  }

  public static TagStore localTags() {
    return instance.getLocalTags();
  }

  public static OptionLoader options() {
    return instance.getOptions();
  }

  public static ProjectStore projects() {
    return instance.getProjects();
  }

  public static ServerCaptureLoader serverCaptures() {
    return instance.getServerCaptures();
  }

  public static ShadeLoader shades() {
    return instance.getShades();
  }

  /**
   * Same object as getVersion on the shared factory, obtained by casting getDataLayer directly.
   */
  public static VersionLoader version() {
    return (VersionLoader) instance.getDataLayer(DataLayerType.VERSION);
  }

  /**
   * Maps each layer type to the DataLayer subclass that getDataLayer instantiates; that class must
   * declare a constructor taking exactly a DataLayerFactory, otherwise creation fails with
   * IllegalArgumentException.
   */
  public enum DataLayerType {
    ACCESSORIES(AccessoryLoader.class),
    ASSEMBLY_THEMES(AccessoryConfigCache.class),
    ASSEMBLY_THEME_LINKS(AssemblyThemeLinkReader.class),
    ASSEMBLY_LOCATIONS(AssemblyLocationLoader.class),
    CATALOGS(CatalogCache.class),
    COLLECTIONS(DefaultCache.class),
    CONFIGURATIONS(ConfigurationLoader.class),
    DOCUMENTS(DocumentLoader.class),
    DRESSING_THEMES(ThemeLoader.class),
    DRESSING_THEME_LINKS(ShadeIdLoader.class),
    DYNAMIC_FIELD_LINKS(DefaultLoader.class),
    ECOLIX_OPTIONS(EcolixOptionLoader.class),
    ENVIRONMENTS(CaptureManager.class),
    FURNITURES(FurnitureLoader.class),
    FURNITURE_VARIANT_LINKS(ItemLoader.class),
    LOCAL_TAGS(TagStore.class),
    OPTIONS(OptionLoader.class),
    OPTION_ITEMS(OptionableLinker.class),
    PRICE_CONFIGURATIONS(PriceConfigurationLoader.class),
    PRICE_CONFIGURATION_LINKS(PriceConfigurableLoader.class),
    PRODUCT_SHEET_FIELDS(ProductSheetFieldLoader.class),
    PROJECTS(ProjectStore.class),
    SERVER_CAPTURES(ServerCaptureLoader.class),
    SHADES(ShadeLoader.class),
    STRUCTURES(StructureLoader.class),
    VERSION(VersionLoader.class),
    ZONES(ZoneLoader.class),
    ;

    public final Class<? extends DataLayer> datalayerClass;

    DataLayerType(Class<? extends DataLayer> datalayerClass) {
      this.datalayerClass = datalayerClass;
    }
  }

  /**
   * Public and fixed at construction, so a layer can reach it through its factory field.
   */
  public final DataSource dataSource;

  /**
   * Private, so factories come only from init or create.
   */
  private DataLayerFactory(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Each typed getter casts getDataLayer for its type to the class that type names in the enum, so
   * the cast matches the created object; for example ACCESSORIES is built as an AccessoryLoader
   * and returned as one.
   */
  public final AccessoryLoader getAccessories() {
    return (AccessoryLoader) getDataLayer(DataLayerType.ACCESSORIES);
  }

  public final AssemblyLocationLoader getAssemblyLocations() {
    return (AssemblyLocationLoader) getDataLayer(DataLayerType.ASSEMBLY_LOCATIONS);
  }

  public final AccessoryConfigCache getAssemblyThemes() {
    return (AccessoryConfigCache) getDataLayer(DataLayerType.ASSEMBLY_THEMES);
  }

  public final CatalogCache getCatalogs() {
    return (CatalogCache) getDataLayer(DataLayerType.CATALOGS);
  }

  public final ConfigurationLoader getConfigurations() {
    return (ConfigurationLoader) getDataLayer(DataLayerType.CONFIGURATIONS);
  }

  public final DocumentLoader getDocuments() {
    return (DocumentLoader) getDataLayer(DataLayerType.DOCUMENTS);
  }

  public final ThemeLoader getDressingThemes() {
    return (ThemeLoader) getDataLayer(DataLayerType.DRESSING_THEMES);
  }

  public final ShadeIdLoader getDressingThemeLinks() {
    return (ShadeIdLoader) getDataLayer(DataLayerType.DRESSING_THEME_LINKS);
  }

  public final EcolixOptionLoader getEcolixOptions() {
    return (EcolixOptionLoader) getDataLayer(DataLayerType.ECOLIX_OPTIONS);
  }

  public final CaptureManager getEnvironments() {
    return (CaptureManager) getDataLayer(DataLayerType.ENVIRONMENTS);
  }

  public final FurnitureLoader getFurnitures() {
    return (FurnitureLoader) getDataLayer(DataLayerType.FURNITURES);
  }

  public final TagStore getLocalTags() {
    return (TagStore) getDataLayer(DataLayerType.LOCAL_TAGS);
  }

  public final OptionableLinker getOptionItems() {
    return (OptionableLinker) getDataLayer(DataLayerType.OPTION_ITEMS);
  }

  public final OptionLoader getOptions() {
    return (OptionLoader) getDataLayer(DataLayerType.OPTIONS);
  }

  public final PriceConfigurationLoader getPriceConfigurations() {
    return (PriceConfigurationLoader) getDataLayer(DataLayerType.PRICE_CONFIGURATIONS);
  }

  public final ProductSheetFieldLoader getProductSheetFields() {
    return (ProductSheetFieldLoader) getDataLayer(DataLayerType.PRODUCT_SHEET_FIELDS);
  }

  public final ProjectStore getProjects() {
    return (ProjectStore) getDataLayer(DataLayerType.PROJECTS);
  }

  public final ServerCaptureLoader getServerCaptures() {
    return (ServerCaptureLoader) getDataLayer(DataLayerType.SERVER_CAPTURES);
  }

  public final ShadeLoader getShades() {
    return (ShadeLoader) getDataLayer(DataLayerType.SHADES);
  }

  public final StructureLoader getStructures() {
    return (StructureLoader) getDataLayer(DataLayerType.STRUCTURES);
  }

  public final VersionLoader getVersion() {
    return (VersionLoader) getDataLayer(DataLayerType.VERSION);
  }

  public final ZoneLoader getZones() {
    return (ZoneLoader) getDataLayer(DataLayerType.ZONES);
  }

  /**
   * Returns the cached layer for the type, or builds it through its DataLayerFactory constructor,
   * caches it and returns it. load() is not called here. If creation throws, nothing is cached, so
   * the next call tries again.
   */
  public final DataLayer getDataLayer(DataLayerType type) {
    DataLayer toReturn = dataLayers.get(type);
    if (toReturn == null) {
      // Lazily instantiate the data layer through its factory-taking constructor
      try {
        final Class<?> clazz;
        // Class.forName resolves the name through the class loader of this factory's class;
        // failure surfaces as ClassNotFoundException.
        clazz = Class.forName(type.datalayerClass.getName());
        // getDeclaredConstructor also finds non-public constructors, but newInstance throws
        // IllegalAccessException for one this class cannot access; anything the constructor throws
        // arrives wrapped in InvocationTargetException.
        toReturn = (DataLayer) clazz.getDeclaredConstructor(DataLayerFactory.class).newInstance(this);
      } catch (ClassNotFoundException
          | NoSuchMethodException
          | InstantiationException
          | IllegalAccessException
          | InvocationTargetException e) {
        // Each of the five reflection failures becomes an unchecked exception carrying the type
        // name and the original cause.
        throw new IllegalArgumentException(
            "Error during data layer creation : " + type.name(), e); // NOPMD : Not a pb
      }
      // Stored under its type, so later requests for that type return this same object.
      dataLayers.put(type, toReturn);
    }
    return toReturn;
  }
}
