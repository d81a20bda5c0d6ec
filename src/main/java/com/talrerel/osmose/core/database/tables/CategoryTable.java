/*
 * Owns the categories and category_links tables and builds Category objects from them. Every read
 * goes through buildCategoryQuery, which returns a CursorReader, and toCategory, which turns the
 * current cursor row into an optional Category. A row is kept either when it has child items or
 * when hasChildren finds a descendant with furnitures or captures. Such descendant checks run
 * through ChildrenStateCallable and are memoised in childrenCache until invalidate is called. Most
 * public readers wrap these steps in Flowables that subscribe on the io scheduler; findById and
 * findByFurnitureId query synchronously on the calling thread.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class CategoryTable extends BaseTable {
  /**
   * Maps a category id to whether any descendant has captures or furnitures. Holds at most 500
   * entries and is filled lazily by hasChildren.
   */
  private final Cache<Long, Boolean> childrenCache =
      CacheBuilder.newBuilder().maximumSize(500L).build();
  /**
   * Passed as the keep-all flag of toCategory. It is true unless the stored status asks to hide
   * empty categories, in which case categories without child items or populated descendants are
   * dropped.
   */
  private boolean sortingEnabled = true;

  public CategoryTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType source) {
    super(database, source);
    sortingEnabled = !StorageProvider.instance.status.isHideEmptyCategories();
  }

  @Override
  public void clearAll() {
    database
        .database
        .execute(
            "CREATE TABLE categories ("
                + "_id INTEGER PRIMARY KEY,"
                + "parent_id INTEGER,"
                + "name VARCHAR,"
                + "has_furnitures BOOLEAN,"
                + "has_captures BOOLEAN,"
                + "main_category BOOLEAN,"
                + "catalog_id INTEGER,"
                + "position INTEGER,"
                + "short_name VARCHAR,"
                + "subtitle VARCHAR,"
                + "photo_style VARCHAR,"
                + "is_parametric_entry_point BOOLEAN,"
                + "children_order TEXT "
                + ")");
    database
        .database
        .execute("CREATE INDEX categories_parent_id_idx ON categories(parent_id ASC)");
    database
        .database
        .execute("CREATE INDEX categories_catalog_id_idx ON categories(catalog_id ASC)");
    database
        .database
        .execute("CREATE INDEX categories_main_category_idx ON categories(main_category ASC)");
    database
        .database
        .execute(
            "CREATE TABLE category_links ("
                + "_id INTEGER PRIMARY KEY,"
                + "category_id INTEGER,"
                + "furniture_id INTEGER "
                + ")");
    database
        .database
        .execute("CREATE INDEX category_links_category_id_idx ON category_links(category_id ASC)");
    database
        .database
        .execute("CREATE INDEX category_links_furniture_id_idx ON category_links(furniture_id ASC)");
  }

  @Override
  protected void recreateTable(final boolean record) {
    TableUtils.dropTable(database.database, "categories", record);
    TableUtils.dropTable(database.database, "category_links", record);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(final Flowable<MapParameters> parameters) {
    return parameters.map(CategoryMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "categories";
  }

  @Override
  public List<Pair<String, String>> getTableColumns() {
    return Lists.newArrayList();
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // Clears the memoised children states too, since they were derived from rows that may now have
    // changed.
    this.childrenCache.invalidateAll();
  }

  /**
   * Retrieves the main categories of the selected catalog.
   */
  public Flowable<Category> getAllCategories() {
    // Passes no parent id and sets the main-category flag, so this returns main categories at any
    // depth of the catalog. The order is the SQL order, because no sorted step is applied.
    return queryCategories(
            DataLayerFactory.catalogs().getCatalog(false),
            Optional.absent(),
            Optional.absent(),
            true)
        .subscribeOn(Schedulers.io());
  }

  /**
   * Returns the top-level categories of the catalog.
   *
   * @param catalog                catalog of the categories.
   * @return {@link Flowable} stream of the categories.
   */
  public Flowable<Category> getCatalogCategories(
      final Catalog catalog
  ) {
    // Any negative parent id is turned into parent_id = -1 by buildCategoryQuery, which selects
    // the top-level rows. The SQL order is then replaced by the natural order of Category through
    // sorted, which buffers the whole stream before emitting.
    return queryCategories(catalog, Optional.absent(), Optional.of(-1L), false)
        .subscribeOn(Schedulers.io())
        .sorted();
  }

  /**
   * Returns the categories of the parent category, identified by its ID.
   *
   * @return {@link Flowable} stream of the categories.
   */
  public Flowable<Category> getChildCategories(final Category parent) {
    return queryCategories(
            parent.catalog(),
            Optional.of(parent),
            Optional.of(parent.id()),
            false)
        .subscribeOn(Schedulers.io())
        .sorted();
  }

  /**
   * Enhance a Flowable stream of {@link Category}s with the upcoming children.
   *
   * @param parents {@link Flowable} stream of parents to enhance.
   * @return The transformed {@link Flowable} stream.
   */
  public Flowable<Category> loadChildren(final Flowable<Category> parents) {
    // Runs one synchronous listCategories query per incoming category and attaches the result
    // before passing that category on.
    return parents
        .map(
            category -> {
              category.addCategoryChildren(
                  listCategories(
                      category.catalog(),
                      Optional.of(category),
                      Optional.of(category.id()),
                      false));
              return category;
            }
        )
        .subscribeOn(Schedulers.io());
  }

  /**
   * Keep-all is true here, so a matching row is returned even if it has no children. Null is
   * returned only when no row matches the id.
   */
  public Category findById(final long id) {
    final CursorReader cursor =
        buildCategoryQuery(Optional.of(id), Optional.absent(), Optional.absent(), Optional.absent(), false);
    try {
      if (cursor.refresh()) {
        return toCategory(cursor, new Category.CategoryTempData(), Optional.absent(), true).get();
      }
    } finally {
      // Runs in finally, so the cursor is finished with on every path, including the early return
      // and an exception thrown from toCategory.
      cursor.load();
    }
    return null;
  }

  /**
   * Joins category_links filtered on the furniture id and returns the first category found, in the
   * catalog sort order. Null is returned when the furniture is not linked to any category.
   */
  public Category findByFurnitureId(final long furnitureId) {
    final CursorReader cursor = buildCategoryQuery(Optional.absent(), Optional.absent(), Optional.absent(), Optional.of(furnitureId), false);
    try {
      if (cursor.refresh()) {
        return toCategory(cursor, new Category.CategoryTempData(), Optional.absent(), true).get();
      }
    } finally {
      cursor.load();
    }
    return null;
  }

  /**
   * Walks the category tree from the given parent, or from the top level, and emits only
   * categories that have child items. Categories without child items are not emitted; their ids
   * are pushed onto a stack and searched next. For example, if the top level holds A with child
   * items and B without, A is emitted and then B's children are queried. Rows that toCategory
   * drops are neither emitted nor searched.
   */
  public Flowable<Category> streamCategories(
      final Optional<Category> parent, final Catalog catalog) {
    return Flowable.<Category>create(
        emitter -> {
          try {
            // A parent that already has child items is emitted as is,
            // which prevents further load on the database.
            if (!parent.isPresent() || !parent.get().hasChildItems()) {
              // No parent, or a parent without child items.
              final List<Long> categoryIds = new ArrayList<>(20);
              if (parent.isPresent()) {
                categoryIds.add(parent.get().id());
              } else {
                // The null entry is turned into -1 before querying: top-level rows are stored with
                // parent_id -1.
                categoryIds.add(null);
              }
              // Perform a recursive search using successive levels as search keys.
              final Category.CategoryTempData tempData = new Category.CategoryTempData();
              while (!emitter.isCancelled()) {
                if (categoryIds.isEmpty()) {
                  break;
                }
                // Taking from the end makes the list a stack, so the search goes depth first into
                // the most recently found category.
                Long parentId = categoryIds.remove(categoryIds.size() - 1);
                if (parentId == null) {
                  parentId = -1L;
                }
                final CursorReader cursor =
                    buildCategoryQuery(
                        Optional.absent(),
                        Optional.of(catalog),
                        Optional.of(parentId),
                        Optional.absent(),
                        false);
                try {
                  while (!emitter.isCancelled() && cursor.refresh()) {
                    final Optional<Category> category =
                        toCategory(cursor, tempData, parent, sortingEnabled);
                    if (category.isPresent()) {
                      if (category.get().hasChildItems()) {
                        emitter.onNext(category.get());
                      } else {
                        // Add useful parent possibilities
                        categoryIds.add(category.get().id());
                      }
                    }
                  }
                } finally {
                  cursor.load();
                }
              }
            } else {
              emitter.onNext(parent.get());
            }
            // Completion is skipped after cancellation, just as in queryCategories.
            if (!emitter.isCancelled()) {
              emitter.onComplete();
            }
          } catch (final Exception e) {
            emitter.onError(e);
          }
        },
        BackpressureStrategy.BUFFER)
        .subscribeOn(Schedulers.io());
  }

  /**
   * Wraps the synchronous listCategories result in a Flowable that stops emitting once the
   * subscriber cancels. Any exception becomes onError.
   */
  private Flowable<Category> queryCategories(
          final Catalog catalog,
          final Optional<Category> parent,
          final Optional<Long> overriddenParentId,
          final boolean featuredOnly) {
    return Flowable.create(
            emitter -> {
              try {
                for (final Category category :
                        listCategories(catalog, parent, overriddenParentId, featuredOnly)) {
                  if (emitter.isCancelled()) {
                    break;
                  }
                  emitter.onNext(category);
                }

                // Only complete while the subscriber has not cancelled.
                if (!emitter.isCancelled()) {
                  emitter.onComplete();
                }
              } catch (final Exception e) {
                emitter.onError(e);
              }
            },
            BackpressureStrategy.BUFFER
    );
  }

  /**
   * Collects every kept row of one buildCategoryQuery call into a list. A single temp data object
   * is reused for all rows.
   */
  private List<Category> listCategories(
      final Catalog catalog,
      final Optional<Category> parent,
      final Optional<Long> parentId,
      final boolean featuredOnly) {
    final List<Category> categories = Lists.newArrayList();
    final CursorReader cursor =
        buildCategoryQuery(Optional.absent(), Optional.of(catalog), parentId, Optional.absent(), featuredOnly);
    try {
      final Category.CategoryTempData temp = new Category.CategoryTempData();
      while (cursor.refresh()) {
        final Optional<Category> category = toCategory(cursor, temp, parent, sortingEnabled);
        if (category.isPresent()) {
          categories.add(category.get());
        }
      }
    } finally {
      cursor.load();
    }

    return categories;
  }

  final boolean hasChildren(final long id) {
    try {
      // A cache miss runs ChildrenStateCallable, which can call back into this method for each
      // child. Each level's answer is therefore cached separately. Any load failure is rethrown
      // unchecked as an IllegalStateException.
      return childrenCache.get(id, ChildrenStateCallable.of(this, id)::call);
    } catch (final ExecutionException e) {
      throw new IllegalStateException("Could not retrieve state of category children", e);
    }
  }

  /**
   * Base method to build all types of category queries.
   *
   * @param id                       {@link Optional} ID of the category.
   * @param catalog                  {@link Optional} {@link Catalog} matching the categories.
   * @param parentId                 {@link Optional} parent {@link Category} ID.
   * @param linkedFurnitureId        {@link Optional} furniture ID linked to the categories.
   * @param mainSubCategoriesOnly    Whether to fetch only main sub categories.
   * @return {@link CursorReader} holding the result.
   */
  private CursorReader buildCategoryQuery(
          final Optional<Long> id,
          final Optional<Catalog> catalog,
          final Optional<Long> parentId,
          final Optional<Long> linkedFurnitureId,
          final boolean mainSubCategoriesOnly) {
    // Without a catalog, the sort order comes from the catalog returned by
    // DataLayerFactory.catalogs().getCatalog(false).
    final SortingOrder order =
        catalog.isPresent() ? catalog.get().sorting().categories
                    : DataLayerFactory.catalogs().getCatalog(false).sorting().categories;

    // Selects the category columns plus two correlated subselects: a linked furniture_id and a
    // linked capture_id, each cast to INTEGER. These become result columns 13 and 14.
    final QueryBuilder query =
        QueryBuilder.create(600)
            .select("categories", true)
            .selectCast(
                        QueryBuilder.create(200)
                            .select("category_links", false, "furniture_id")
                            .from("category_links")
                            .whereEqualsColumn(
                                "category_links",
                                "category_id",
                                "categories",
                                "_id"),
                "INTEGER")
            .selectCast(
                        QueryBuilder.create(200)
                            .select("category_capture_links", false, "capture_id")
                            .from("category_capture_links")
                            .whereEqualsColumn(
                                "category_capture_links",
                                "category_id",
                                "categories",
                                "_id"),
                "INTEGER")
            .from("categories");
    // The inner join keeps only categories linked to the given furniture id.
    if (linkedFurnitureId.isPresent()) {
      query.join(
          new QueryBuilder.Join(
                  "category_links",
                  "category_id",
                  "categories",
                  "_id")
              .where(
                  "category_links",
                  "furniture_id",
                  linkedFurnitureId.get()));
    }
    if (catalog.isPresent()) {
      query.where("categories", "catalog_id", catalog.get().getId());
    }
    if (parentId.isPresent()) {
      // Any negative id, such as the -1L passed by getCatalogCategories, becomes parent_id = -1,
      // the value that marks top-level rows.
      if (parentId.get() < 0) {
        query.where(
            "categories",
            "parent_id",
            QueryBuilder.Comparison.EQUAL,
            String.valueOf(-1L));
      } else {
        query.where("categories", "parent_id", parentId.get());
      }
    }
    if (mainSubCategoriesOnly) {
      query.where("categories", "main_category", true);
    }
    if (id.isPresent()) {
      query.where("categories", "_id", id.get());
    }
    // POSITION sorts by ascending position and NAME_DSC by descending name. Every other order
    // falls back to ascending name.
    switch (order) {
      case POSITION:
        query.orderBy("categories", "position", QueryBuilder.Direction.ASC);
        break;
      case NAME_DSC:
        query.orderBy("categories", "name", QueryBuilder.Direction.DESC);
        break;
      default:
        query.orderBy("categories", "name", QueryBuilder.Direction.ASC);
        break;
    }

    // The DataType list must follow the column order of the SELECT: the thirteen category columns,
    // then the two subselects. toCategory reads the columns back by these indexes.
    return database
        .database
        .query(
            query.toString(),
            CursorReader.DataType.LONG,     // ID
            CursorReader.DataType.LONG,     // Parent ID
            CursorReader.DataType.STRING,   // Name
            CursorReader.DataType.BOOLEAN,  // Has furnitures
            CursorReader.DataType.BOOLEAN,  // Has captures
            CursorReader.DataType.BOOLEAN,  // Main category
            CursorReader.DataType.LONG,     // Catalog ID
            CursorReader.DataType.LONG,     // Position
            CursorReader.DataType.STRING,   // Short name
            CursorReader.DataType.STRING,   // Subtitle
            CursorReader.DataType.STRING,   // Photo style
            CursorReader.DataType.BOOLEAN,  // Parametric entry point
            CursorReader.DataType.STRING,   // Children sorting
            CursorReader.DataType.BOOLEAN,  // Has furnitures
            CursorReader.DataType.BOOLEAN); // Has captures
  }

  private Optional<Category> toCategory(
      final CursorReader cursor,
      final Category.CategoryTempData data,
      final Optional<Category> parent,
      final boolean lookupChildren) {
    // The same data object is refilled for every row of a cursor, so each field, parent included,
    // is assigned here before the Category is built.
    data.id = cursor.getLong(0);
    data.parentId = cursor.getLong(1);
    data.name = cursor.getString(2);
    data.isMainCategory = cursor.getBoolean(5);
    data.catalog = DataLayerFactory.catalogs().getCatalogById(cursor.getLong(6));
    data.position = cursor.getLong(7);
    data.shortName = cursor.getString(8);
    data.subtitle = cursor.getString(9);
    final String photoStylesString = cursor.getString(10);
    // A null or empty stored style is read as PARENT_POLICY; any other value is parsed with
    // PhotoStyle.fromValue.
    data.photoStyle =
        photoStylesString == null || photoStylesString.isEmpty()
            ? PhotoStyle.PARENT_POLICY
            : PhotoStyle.fromValue(photoStylesString);
    data.isParametricEntryPoint = cursor.getBoolean(11);
    data.childrenSorting = SortingOrder.fromValue(cursor.getString(12));
    // The furniture and capture flags are read from the subselect columns 13 and 14, not from the
    // stored has_furnitures and has_captures columns 3 and 4.
    data.hasFurnitures = cursor.getBoolean(13);
    data.hasCaptures = cursor.getBoolean(14);
    data.parent = parent;
    final Category category = new Category(data);
    DataLayerFactory.documents().attachDocuments(category);

    // When the flag is not set, categories without any child items are left out.
    final boolean shouldRegister;
    // With the flag set, every row is kept. Otherwise a row is kept only if it has child items or
    // a descendant found by hasChildren. For example, with sortingEnabled false, a category that
    // has no captures, no furnitures and no populated descendants is dropped.
    if (lookupChildren) {
      shouldRegister = true;
    } else {
      shouldRegister = category.hasChildItems() || hasChildren(category.id());
    }

    return shouldRegister ? Optional.of(category) : Optional.absent();
  }
}
