/*
 * Reads the themes of a configuration's dressing through partSearches queries and completes them
 * with documents, links, fallback photos and display prices. observeThemes streams rows through a
 * BatchLoader: its mapper builds themes without links, and its batch consumer then calls
 * loadLinksAndPrices on each group. defaultTheme and findTheme build a single theme with load set,
 * so the same completion runs at once. themeIds and emitThemeCount run the same query in ids-only
 * and count modes. shadeConfig memoizes per-dressing results in a cache that load() clears after
 * the parent's caches.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loading.BatchLoader;
import com.talrerel.osmose.core.c.d.search.PartSearches;
import com.talrerel.osmose.core.c.d.search.ShadeSearches;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.ThemeLink;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.SingleEmitter;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/** Loads Theme instances from the local database. */
public final class ThemeLoader extends DataLayer {

  /**
   * At most 50 dressings are memoized; entries are computed by ShadeConfigCallable.
   */
  private final Cache<Long, ShadeConfig> shadeConfigCache =
      CacheBuilder.newBuilder().maximumSize(50).build();

  /** Constructor. */
  public ThemeLoader(final DataLayerFactory factory) {
    super(factory);
  }

  /** Clear memory caches. */
  @Override
  public void load() {
    super.load();
    shadeConfigCache.invalidateAll();
  }

  /**
   * Query access shared with ShadeConfigCallable, which reads theme prices through it.
   */
  public PartSearches themeDao() {
    return factory.dataSource.database().partSearches();
  }

  /** Find themes. */
  public Flowable<Theme> observeThemes(
      final Configuration configuration,
      final Optional<List<List<Long>>> themeCategories,
      final Optional<String> search) {
    return Flowable.create(
        emitter -> {
          // The dressing id must be present, since get() on an absent Guava Optional throws;
          // because this runs inside create, that failure reaches the subscriber as onError.
          final PropertyCache cursor =
              themeDao().findThemes(
                  Optional.absent(),
                  configuration.furniture().getDressingId().get(),
                  themeCategories,
                  search,
                  false,
                  PartSearches.PartSearchType.CLASSIC,
                  configuration.furniture().catalog().sorting().dressingThemes);
          try {
            // One ThemeTempData is refilled by readTheme for each row instead of a buffer being
            // allocated per theme.
            final Theme.ThemeTempData buffer = new Theme.ThemeTempData();
            final BatchLoader batch = BatchLoader.create(50);
            batch.cursor = cursor;
            // Links and prices are loaded per group of mapped themes rather than per row, and the
            // mapper reads with load false, so this work is not done twice.
            batch.batchConsumer =
                (ListCallback<List>) themes -> loadLinksAndPrices(configuration, themes);
            batch.mapper = ThemeFromCursor.create(this, configuration, buffer);
            batch.sink = emitter;
            batch.collect();
            if (!emitter.isCancelled()) {
              emitter.onComplete();
            }
          } catch (final Exception exception) {
            emitter.onError(exception);
          } finally {
            cursor.load();
          }
        },
        BackpressureStrategy.BUFFER)
        .cast(Theme.class)
        .subscribeOn(Schedulers.io());
  }

  /** Maps a cursor row of a batch to a Theme without loading its links. */
  static Theme readBatchTheme(
      final ThemeLoader loader,
      final Configuration configuration,
      final Theme.ThemeTempData buffer,
      final PropertyCache cursor) {
    // Uses load false because the batch consumer completes the whole batch afterwards.
    return loader.readTheme(cursor, configuration, false, buffer);
  }

  /** Theme ids. */
  public Set<Long> themeIds(final Configuration configuration) {
    final Set<Long> ids = Sets.newHashSet();
    // Same query in IDS_ONLY mode without category or text filters; only column 0 is read.
    final PropertyCache cursor =
        themeDao().findThemes(
            Optional.absent(),
            configuration.furniture().getDressingId().get(),
            Optional.absent(),
            Optional.absent(),
            false,
            PartSearches.PartSearchType.IDS_ONLY,
            configuration.furniture().catalog().sorting().dressingThemes);
    try {
      while (cursor.refresh()) {
        ids.add(cursor.getLong(0));
      }
    } finally {
      cursor.load();
    }
    return ids;
  }

  /** Emits the number of themes matching the given categories and search. */
  public static void emitThemeCount(
      final ThemeLoader loader,
      final Configuration configuration,
      final Optional<List<List<Long>>> themeCategories,
      final Optional<String> search,
      final SingleEmitter emitter) {
    final PropertyCache cursor =
        loader.themeDao().findThemes(
            Optional.absent(),
            configuration.furniture().getDressingId().get(),
            themeCategories,
            search,
            false,
            PartSearches.PartSearchType.FOR_COUNT,
            configuration.furniture().catalog().sorting().dressingThemes);
    try {
      try {
        // Nothing is emitted to a disposed emitter, but load() still runs in the outer finally; an
        // empty result counts as 0.
        if (!emitter.isDisposed()) {
          emitter.onSuccess(cursor.refresh() ? cursor.getLong(0) : 0L);
        }
      } catch (final Exception exception) {
        emitter.onError(exception);
      }
    } finally {
      cursor.load();
    }
  }

  /** @return the default Theme of the configuration's dressing, if any. */
  public Optional<Theme> defaultTheme(final Configuration configuration) {
    Optional<Theme> theme = Optional.absent();
    final Optional<Long> defaultThemeId = configuration.furniture().defaultThemeId();
    final Optional<Long> dressingId = configuration.furniture().getDressingId();
    // Without a dressing id, no query runs and absent is returned.
    if (dressingId.isPresent()) {
      // The boolean argument is true exactly when no default theme id is configured; only the
      // first matching row is used.
      final PropertyCache cursor =
          themeDao().findThemes(
              defaultThemeId,
              dressingId.get(),
              Optional.absent(),
              Optional.absent(),
              !defaultThemeId.isPresent(),
              PartSearches.PartSearchType.CLASSIC,
              configuration.furniture().catalog().sorting().dressingThemes);
      try {
        theme =
            cursor.refresh()
                ? Optional.of(readTheme(cursor, configuration, true, new Theme.ThemeTempData()))
                : theme;
      } finally {
        cursor.load();
      }
    }
    return theme;
  }

  /** @return a Theme based on its unique id. */
  public Optional<Theme> findTheme(final long id, final Configuration configuration) {
    Optional<Theme> theme = Optional.absent();
    final PropertyCache cursor =
        themeDao().findThemes(
            Optional.of(id),
            configuration.furniture().getDressingId().get(),
            Optional.absent(),
            Optional.absent(),
            false,
            PartSearches.PartSearchType.CLASSIC,
            configuration.furniture().catalog().sorting().dressingThemes);
    try {
      // Only the first row is read, and load true fills in links and prices before returning.
      theme =
          cursor.refresh()
              ? Optional.of(readTheme(cursor, configuration, true, new Theme.ThemeTempData()))
              : theme;
    } finally {
      cursor.load();
    }
    return theme;
  }

  /** @return the ShadeConfig corresponding to the dressing with 'dressingId' as identifier. */
  public ShadeConfig shadeConfig(final long dressingId) {
    try {
      // The callable runs only when the dressing is not cached; its failure arrives as an
      // ExecutionException and is rethrown as IllegalArgumentException.
      return shadeConfigCache.get(dressingId, ShadeConfigCallable.create(this, dressingId));
    } catch (final ExecutionException exception) {
      throw new IllegalArgumentException(
          "Cannot retrieve shade config for dressing " + dressingId, exception);
    }
  }

  /** Theme constructor with an optional prefetch of all its links. */
  Theme readTheme(
      final PropertyCache cursor,
      final Configuration configuration,
      final boolean load,
      final Theme.ThemeTempData buffer) {
    // Column layout expected from findThemes: id, name, reference, price, default flag,
    // container id, position.
    buffer.id = cursor.getLong(0);
    buffer.name = cursor.getString(1);
    buffer.reference = cursor.getString(2);
    buffer.price = cursor.findNonZeroBigDecimal(3);
    buffer.isDefault = cursor.getBoolean(4);
    buffer.containerId = cursor.getLong(5);
    buffer.position = cursor.getLong(6);
    final Theme theme = new Theme(buffer);
    // Linking happens in both load modes, so batch themes are already linked before their batch is
    // completed.
    theme.linkTo(configuration);
    if (load) {
      loadLinksAndPrices(configuration, Lists.newArrayList(theme));
    }
    return theme;
  }

  private void loadLinksAndPrices(
      final Configuration configuration,
      final Collection<Theme> themes) {
    // Theme documents are attached first, so the photo check further down sees each theme's own
    // photo.
    DataLayerFactory.documents().attachDocuments(themes);

    // Only this layer's factory data source is used, to reach shadeSearches.
    final DataLayer dataLayer = factory.getDataLayer(DataLayerFactory.DataLayerType.DRESSING_THEME_LINKS);

    // Indexing by id lets one link query serve all themes; each returned link must belong to one
    // of the requested ids, because its theme is looked up in this map.
    final Map<Long, Theme> themeMap = Maps.newHashMapWithExpectedSize(themes.size());
    for (final Theme theme : themes) {
      themeMap.put(theme.id(), theme);
    }
    final PropertyCache links =
        dataLayer.factory.dataSource.database().shadeSearches()
            .findThemeLinks(themeMap.keySet(), ShadeSearches.ShadeSearchType.CLASSIC);
    try {
      while (links.refresh()) {
        final ThemeLink link =
            new ThemeLink(
                links.getLong(0),
                links.getLong(1),
                links.getLong(2),
                links.getLong(3),
                links.getString(4),
                BasePart.categoriesAsList(links.getString(5)),
                links.findString(6));

        themeMap.get(link.themeId()).addLink(link);
      }
    } finally {
      links.load();
    }
    final Collection<ThemePhotoable> photoables = Lists.newArrayList();
    for (final Theme theme : themes) {
      // Themes without their own photo but with at least one link borrow a photo from the first
      // link's shade; for example, a theme whose first link has item id 42 is queried as SHADE 42.
      if (!theme.photo().isPresent() && !theme.links().isEmpty()) {
        photoables.add(new ThemePhotoable(theme));
      }
    }
    DataLayerFactory.documents().attachDocuments(photoables);
    final Collection<Shade> allShades = Lists.newArrayList();
    final Map<Theme, List<Shade>> shadeMap = Maps.newHashMap();
    for (final Theme theme : themes) {
      // Only themes without a raw price get a computed display price. Each one works on
      // configuration.copy(), with the theme instance reset and loaded from the theme, rather than
      // on the caller's configuration.
      if (!theme.rawPrice().isPresent()) {
        final Configuration copy = configuration.copy();
        copy.themeInstance().reset(true);
        copy.themeInstance().loadFrom(theme);
        final BigDecimal displayPrice = BigDecimal.ZERO;
        final List<Shade> shades = factory.getShades().loadThemeShades(copy);
        allShades.addAll(shades);
        shadeMap.put(theme, shades);
      }
    }
    // Price configurations for all collected shades are loaded in one call before any sum is
    // taken.
    factory.getPriceConfigurations().loadPriceConfigurations(allShades, true);
    for (final Map.Entry<Theme, List<Shade>> themeEntry : shadeMap.entrySet()) {
      // Sums the no-coefficient part price of each shade: shades of 10 and 5.5 give 15.5, while a
      // zero total leaves the display price unset.
      BigDecimal displayPrice = BigDecimal.ZERO;
      for (final Shade shade : themeEntry.getValue()) {
        displayPrice = displayPrice.add(shade.configuration().prices().parts().priceNoCoeff(shade));
      }
      if (displayPrice.compareTo(BigDecimal.ZERO) != 0) {
        themeEntry.getKey().setDisplayPrice(displayPrice);
      }
    }
  }

  /**
   * Adapter that lets attachDocuments load a theme photo under the fileable info of the theme's
   * first linked shade, with photo reads and writes going straight to the theme. Construction
   * needs at least one link, which the caller checks first.
   */
  private static final class ThemePhotoable implements PhotoableSingle {

    /** Theme whose photo is loaded. */
    private final Theme theme;

    private final Pair<FileableType, Long> fileableInfo;

    private ThemePhotoable(final Theme theme) {
      this.fileableInfo =
          new Pair<>(FileableType.FILEABLE_TYPE_SHADE, theme.links().get(0).itemId());
      this.theme = theme;
    }

    @Override
    public Optional<Photo> photo() {
      return theme.photo();
    }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
      theme.setPhoto(photo);
    }

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
      return fileableInfo;
    }
  }
}
