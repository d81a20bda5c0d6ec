/*
 * Keeps a local SQL cache of furniture records and answers the furniture searches and lookups run
 * against it. Table creation and dropping cover the furnitures and accessory_relationships tables,
 * and prepareUpdates turns each incoming furniture record into rows for three tables: furnitures,
 * category_links and accessory_relationships. searchFurnitures assembles one QueryBuilder query
 * from optional filters, generic and predefined product-sheet fields, a load mode and a sort
 * order, then reads it back with a fixed list of column types. The other queries return aggregate
 * bounds, or id/name/reference/catalog rows, and each is built and run in a single call on the
 * shared database.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loaders.FurnitureLoader;
import com.talrerel.osmose.core.c.d.search.FurnitureSearches;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.QueryBuilder.Comparison;
import com.talrerel.osmose.core.sync.QueryBuilder.Conditions;
import com.talrerel.osmose.core.sync.QueryBuilder.Join;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.fields.FieldableType;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Furniture Table. */
public final class FurnitureTable extends BaseTable implements FurnitureSearches {

  /** Constructor. */
  public FurnitureTable(
      final CacheDatabase database,
      final DataLayerFactory.DataLayerType defaultDataLayerType
  ) {
    // The database handle and default data-layer type are kept by the base class; every query
    // below goes through database.database.
    super(database, defaultDataLayerType);
  }

  /**
   * Runs DDL only and touches no rows: it creates the furnitures table with 54 columns, the
   * accessory_relationships table, and three indexes. The SQL column order must match both the
   * TypedValues keys written in prepareUpdates and the DataType list in searchFurnitures.
   */
  @Override
  public final void clearAll() {
    database.database.execute(
        "CREATE TABLE furnitures (_id INTEGER PRIMARY KEY" + ',' + "reference TEXT" +
        ',' + "name TEXT" + ',' + "short_description TEXT" + ',' +
        "description TEXT" + ',' + "url TEXT" + ',' + "comment_number INTEGER" + ',' +
        "popularity REAL" + ',' + "structure_id INTEGER" + ',' +
        "dressing_id INTEGER" + ',' + "theme_id INTEGER" + ',' +
        "assembly_id INTEGER" + ',' + "collection_id TEXT" + ',' + "price REAL" +
        ',' + "eco_tax REAL" + ',' + "symbols TEXT" + ',' + "x REAL" + ',' +
        "y REAL" + ',' + "z REAL" + ',' + "x_overall REAL" + ',' +
        "y_overall REAL" + ',' + "z_overall REAL" + ',' + "left_excess REAL" +
        ',' + "front_excess REAL" + ',' + "up_excess REAL" + ',' +
        "diameter INTEGER" + ',' + "volume REAL" + ',' + "weight REAL" + ',' +
        "max_load REAL" + ',' + "size TEXT" + ',' + "materials TEXT" + ',' +
        "colors TEXT" + ',' + "provider_name TEXT" + ',' + "family TEXT" + ',' +
        "subfamily TEXT" + ',' + "parcel_count INTEGER" + ',' +
        "parametric_depth_default REAL" + ',' + "parametric_depth_max REAL" + ',' +
        "parametric_depth_min REAL" + ',' + "parametric_height_default REAL" + ',' +
        "parametric_height_max REAL" + ',' + "parametric_height_min REAL" + ',' +
        "parametric_width_default REAL" + ',' + "parametric_width_max REAL" + ',' +
        "parametric_width_min REAL" + ',' + "parametric_door_max_width REAL" + ',' +
        "parametric_door_min_width REAL" + ',' + "workspace_x REAL" + ',' +
        "workspace_y REAL" + ',' + "workspace_z REAL" + ',' +
        "workspace_offset_x REAL" + ',' + "workspace_offset_y REAL" + ',' +
        "workspace_offset_z REAL" + ',' + "position REAL" + " )");
    // Speeds up the structure joins and the structure_id filters used by the search and
    // name/reference queries.
    database.database.execute(
        "CREATE INDEX furnitures_structure_id_idx ON furnitures(structure_id ASC)");

    // Each row links a furniture to an accessory at a location_id, optionally under a parent link;
    // is_default marks the accessory chosen when no other is picked.
    database.database.execute(
        "CREATE TABLE accessory_relationships (_id INTEGER PRIMARY KEY" + ',' +
        "parent_id INTEGER" + ',' + "furniture_id INTEGER" + ',' +
        "accessory_id INTEGER" + ',' + "location_id TEXT" + ',' +
        "is_default BOOLEAN" + " )");
    // Composite index for lookups by parent link and location together.
    database.database.execute(
        "CREATE INDEX accessory_relationships_parent_idlocation_id_idx ON " +
        "accessory_relationships(parent_id, location_id )");
    // Composite index for finding links by accessory and then furniture.
    database.database.execute(
        "CREATE INDEX accessory_relationships_accessory_idfurniture_id_idx ON " +
        "accessory_relationships(accessory_id, furniture_id ASC)");
  }

  /**
   * Drops the furnitures and accessory_relationships tables through TableUtils, passing the
   * foreign-key flag through unchanged; the category_links rows written by prepareUpdates are not
   * dropped here.
   */
  @Override
  protected final void recreateTable(final boolean withForeignKeys) {
    TableUtils.dropTable(database.database, "furnitures", withForeignKeys);
    TableUtils.dropTable(database.database, "accessory_relationships", withForeignKeys);
  }

  /**
   * Each input MapParameters is one furniture record, and flatMap emits three TableRows batches
   * for it, in this order: furnitures, category_links and accessory_relationships. A record with
   * no categories or no accessory links still emits those batches, but they hold zero rows.
   */
  @Override
  public final io.reactivex.Flowable<TableRows> prepareUpdates(
      final io.reactivex.Flowable<MapParameters> data
  ) {
    return data.flatMap(
        new io.reactivex.functions.Function() {
          @Override
          public final Object apply(final Object input) {
            // The Function is raw-typed, so the input arrives as Object and is cast here; any
            // other element type fails with ClassCastException.
            final MapParameters furniture = (MapParameters) input;
            final List<TypedValues> furnituresList = new ArrayList<>();
            final List<TypedValues> categoryLinksList = new ArrayList<>();
            final List<TypedValues> accessoriesList = new ArrayList<>();
            final TypedValues linksValues = new TypedValues();
            // The same furniture id becomes the furnitures primary key and the furniture_id of
            // every category link below, which ties the three batches together.
            final long furnitureId = furniture.getNullableLong("id");
            linksValues.putLong("_id", furnitureId);
            linksValues.putString("reference", furniture.getNullableString("reference"));
            linksValues.putString("name", furniture.getNullableString("name"));
            linksValues.putString("short_description", furniture.getNullableString("short_description"));
            linksValues.putString("description", furniture.getNullableString("description"));
            linksValues.putString("url", furniture.getNullableString("url"));
            // Some incoming keys differ from the column names: comments_number goes to
            // comment_number, accessorization_assembly_id to assembly_id, ecotax to eco_tax and
            // color to colors.
            linksValues.putLong("comment_number", furniture.getNullableLong("comments_number"));
            linksValues.putDouble("popularity", furniture.getNullableDouble("popularity"));
            linksValues.putLong("structure_id", furniture.getNullableLong("structure_id"));
            linksValues.putLong("dressing_id", furniture.getNullableLong("dressing_id"));
            linksValues.putLong("theme_id", furniture.getNullableLong("theme_id"));
            linksValues.putLong(
                "assembly_id", furniture.getNullableLong("accessorization_assembly_id"));
            linksValues.putLong("collection_id", furniture.getNullableLong("collection_id"));
            // Unlike the neighbouring fields, price is read with getDouble and not the nullable
            // getter.
            linksValues.putDouble("price", furniture.getDouble("price"));
            linksValues.putDouble("eco_tax", furniture.getNullableDouble("ecotax"));
            linksValues.putString("symbols", furniture.getNullableString("symbols"));
            linksValues.putDouble("x", furniture.getNullableDouble("x"));
            linksValues.putDouble("y", furniture.getNullableDouble("y"));
            linksValues.putDouble("z", furniture.getNullableDouble("z"));
            linksValues.putDouble("x_overall", furniture.getNullableDouble("x_overall"));
            linksValues.putDouble("y_overall", furniture.getNullableDouble("y_overall"));
            linksValues.putDouble("z_overall", furniture.getNullableDouble("z_overall"));
            linksValues.putDouble("left_excess", furniture.getNullableDouble("left_excess"));
            linksValues.putDouble("front_excess", furniture.getNullableDouble("front_excess"));
            linksValues.putDouble("up_excess", furniture.getNullableDouble("up_excess"));
            linksValues.putDouble("diameter", furniture.getNullableDouble("diameter"));
            linksValues.putDouble("volume", furniture.getNullableDouble("volume"));
            linksValues.putDouble("weight", furniture.getNullableDouble("weight"));
            linksValues.putDouble("max_load", furniture.getNullableDouble("max_load"));
            linksValues.putString("size", furniture.getNullableString("size"));
            linksValues.putString("materials", furniture.getNullableString("materials"));
            linksValues.putString("colors", furniture.getNullableString("color"));
            linksValues.putString("provider_name", furniture.getNullableString("provider_name"));
            linksValues.putString("family", furniture.getNullableString("family"));
            linksValues.putString("subfamily", furniture.getNullableString("subfamily"));
            linksValues.putLong("parcel_count", furniture.getNullableLong("parcel_count"));
            linksValues.putDouble(
                "parametric_depth_default",
                furniture.getNullableDouble("parametric_depth_default")
            );
            linksValues.putDouble(
                "parametric_depth_max", furniture.getNullableDouble("parametric_depth_max"));
            linksValues.putDouble(
                "parametric_depth_min", furniture.getNullableDouble("parametric_depth_min"));
            linksValues.putDouble(
                "parametric_height_default",
                furniture.getNullableDouble("parametric_height_default")
            );
            linksValues.putDouble(
                "parametric_height_max", furniture.getNullableDouble("parametric_height_max"));
            linksValues.putDouble(
                "parametric_height_min", furniture.getNullableDouble("parametric_height_min"));
            linksValues.putDouble(
                "parametric_width_default",
                furniture.getNullableDouble("parametric_width_default")
            );
            linksValues.putDouble(
                "parametric_width_max", furniture.getNullableDouble("parametric_width_max"));
            linksValues.putDouble(
                "parametric_width_min", furniture.getNullableDouble("parametric_width_min"));
            linksValues.putDouble(
                "parametric_door_max_width",
                furniture.getNullableDouble("parametric_door_max_width")
            );
            linksValues.putDouble(
                "parametric_door_min_width",
                furniture.getNullableDouble("parametric_door_min_width")
            );
            linksValues.putDouble("workspace_x", furniture.getNullableDouble("workspace_x"));
            linksValues.putDouble("workspace_y", furniture.getNullableDouble("workspace_y"));
            linksValues.putDouble("workspace_z", furniture.getNullableDouble("workspace_z"));
            linksValues.putDouble(
                "workspace_offset_x", furniture.getNullableDouble("workspace_offset_x"));
            linksValues.putDouble(
                "workspace_offset_y", furniture.getNullableDouble("workspace_offset_y"));
            linksValues.putDouble(
                "workspace_offset_z", furniture.getNullableDouble("workspace_offset_z"));
            // When position is absent it is stored as 0, so the POSITION sort in searchFurnitures
            // always has a value to order by.
            linksValues.putLong("position", furniture.getLongOrDefault("position", 0L));
            furnituresList.add(linksValues);


            // Each decimal id in "categories" becomes one category_links row; for example,
            // categories [3, 7] on furniture 12 produce rows (12, 3) and (12, 7), with longValue()
            // dropping any fraction.
            for (final BigDecimal categoryId :
                furniture.getDecimalList("categories")) {
              final TypedValues categoryValues = new TypedValues();
              categoryValues.putLong("furniture_id", furnitureId);
              categoryValues.putLong("category_id", categoryId.longValue());
              categoryLinksList.add(categoryValues);
            }

            // Each accessory link map is wrapped in its own MapParameters so the same nullable and
            // defaulting getters can be used on it.
            for (final Map<String, Object> accessoryLinkData :
                furniture.getMapList("accessory_links")) {
              final MapParameters accessoryLink =
                  new MapParameters(accessoryLinkData, false);
              final TypedValues accessoryValues = new TypedValues();
              accessoryValues.putLong("_id", accessoryLink.getNullableLong("id"));
              // A missing parent_id is stored as -1, so a top-level link has a concrete value and
              // not NULL in the (parent_id, location_id) index.
              accessoryValues.putLong(
                  "parent_id", accessoryLink.getLongOrDefault("parent_id", -1L));
              accessoryValues.putLong(
                  "furniture_id", accessoryLink.getNullableLong("furniture_id"));
              accessoryValues.putLong(
                  "accessory_id", accessoryLink.getNullableLong("accessory_id"));
              accessoryValues.putString(
                  "location_id", accessoryLink.getNullableString("location_id"));
              // is_default falls back to false when the key is missing.
              accessoryValues.putBoolean(
                  "is_default", accessoryLink.getBoolean("is_default", false));
              accessoriesList.add(accessoryValues);
            }

            // The table names here are the names the sync layer uses to route each batch to its
            // table.
            return io.reactivex.Flowable.fromArray(
                new TableRows[] {
                    new TableRows("furnitures", furnituresList),
                    new TableRows("category_links", categoryLinksList),
                    new TableRows("accessory_relationships", accessoriesList)
                }
            );
          }
        }
    );
  }

  /**
   * Primary table name, which matches the table created in clearAll and queried throughout this
   * class.
   */
  @Override
  public final String getTableName() {
    return "furnitures";
  }

  /**
   * Each pair is a related table and the column in it that holds a furniture _id:
   * category_links.furniture_id and accessory_relationships.furniture_id.
   */
  @Override
  public final List<Pair<String, String>> getTableColumns() {
    final List<Pair<String, String>> related = Lists.newArrayList();
    related.add(new Pair<>("category_links", "furniture_id"));
    related.add(new Pair<>("accessory_relationships", "furniture_id"));
    return related;
  }

  /**
   * Builds one SELECT over furnitures, joined to structures, category_links, categories, catalogs
   * and companies, and adds one filter for each present Optional. The read-back types assume the
   * 54 furnitures columns in table order, then structures._id, structures.is_room,
   * companies.display_price, catalogs._id and a fifth column for categories._id. Furniture with no
   * category link, or a category without a catalog or company, drops out because those joins are
   * inner joins.
   */
  @Override
  public final PropertyCache searchFurnitures(
      final Optional<List<Long>> ids,
      final Optional<List<String>> references,
      final Optional<Iterable<Long>> categoriesIds,
      final Optional<Long> collectionsId,
      final Optional<FurnitureSearch> search,
      final Optional<ParametricInformation> parametricInformation,
      final int loadMode,
      final SortingOrder sortingOrder
  ) {
    // 2000 is the initial capacity handed to the builder for this large query.
    final QueryBuilder queryBuilder = QueryBuilder
        .create(2000)
        .select("furnitures", true, new String[0])
        .select("structures", false, new String[] {"_id", "is_room"})
        .select("companies", false, new String[] {"display_price"})
        .select("catalogs", false, new String[] {"_id"});
    // When no category filter is given, a literal -1 takes the categories._id slot, so the result
    // always has the same 59 columns and the DataType list below stays aligned.
    if (categoriesIds.isPresent()) {
      queryBuilder.select("categories", false, new String[] {"_id"});
    } else {
      queryBuilder.selectLong(-1L, false);
    }
    // structures is left-joined so that furniture without a structure_id survives; the LIGHT load
    // mode below relies on its _id coming back NULL.
    queryBuilder
        .from(new String[] {"furnitures"})
        .leftJoin(new Join("structures", "_id", "furnitures", "structure_id"))
        .join(new Join("category_links", "furniture_id", "furnitures", "_id"))
        .join(new Join("categories", "_id", "category_links", "category_id"))
        .join(new Join("catalogs", "_id", "categories", "catalog_id"))
        .join(new Join("companies", "_id", "catalogs", "company_id"));

    // Field filters apply only when a search object is present and reports itself as activated;
    // otherwise only the plain Optional filters below narrow the query.
    if (search.isPresent() && search.get().isActivated()) {

      final Set<FurnitureField> fieldableFields =
          search.get().activatedGenericFields();

      // Each generic field is matched through its own join to dynamic_field_link, restricted to
      // furniture-type rows, carrying that field's value conditions.
      if (!fieldableFields.isEmpty()) {

        final List<Join> fieldJoins = Lists.newArrayList();
        final List<Conditions> fieldConditions = Lists.newArrayList();

        // First, lets create all the joins
        int fieldCount = -1;
        for (final FurnitureField field : fieldableFields) {
          fieldCount++;

          final String fieldAlias = "dynamic_field_link" + fieldCount;

          final Join fieldJoin = new Join(
              "dynamic_field_link",
              fieldAlias,
              "fieldable_id",
              "furnitures",
              "_id"
          ).where(
              fieldAlias,
              "fieldable_type",
              FieldableType.FURNITURE.serverValue()
          );

          // The condition list is reused for every field, so it must be emptied here; without
          // this, an earlier field's conditions would also be attached to later fields' joins.
          fieldConditions.clear();

          switch (field.searchType) {
            case CONTAINS:
              switch (field.type) {
                // Each condition pairs the product_sheet_field_id check with one value comparison.
                // get() throws when the main value is absent, so a CONTAINS field must carry a
                // main value of the matching type.
                case NUMERIC:
                  fieldConditions.add(
                      productSheetFieldCondition(field, fieldAlias).where(
                          fieldAlias, "numeric_value", Comparison.EQUAL,
                          field.numericMainValue.get().floatValue()
                      )
                  );
                  break;
                // Text CONTAINS uses LIKE on text_value with the main value as given; no wildcards
                // are added at this point.
                case TEXT:
                  fieldConditions.add(
                      productSheetFieldCondition(field, fieldAlias).whereLike(
                          fieldAlias, "text_value",
                          field.textMainValue.get()
                      )
                  );
                  break;
                // Any field type other than NUMERIC or TEXT aborts the whole search with
                // IllegalArgumentException.
                default:
                  throw new IllegalArgumentException(
                      "Cannot search using type : " + field.type);
              }
              break;
            case MINMAX:
              switch (field.type) {

                // Each bound is optional and yields its own condition: min 10 and max 20 give
                // numeric_value >= 10 and numeric_value <= 20 on the same alias, while a missing
                // bound just drops that side.
                case NUMERIC:
                  if (field.numericMinValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).where(
                            fieldAlias, "numeric_value", Comparison.MORE_OR_EQUAL,
                            field.numericMinValue.get().floatValue()
                        )
                    );
                  }

                  if (field.numericMaxValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).where(
                            fieldAlias, "numeric_value", Comparison.LESS_OR_EQUAL,
                            field.numericMaxValue.get().floatValue()
                        )
                    );
                  }
                  break;
                // Text bounds compare text_value with >= and <= in the same way as numeric bounds.
                case TEXT:
                  if (field.textMinValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).where(
                            fieldAlias, "text_value", Comparison.MORE_OR_EQUAL,
                            field.textMinValue.get()
                        )
                    );
                  }

                  if (field.textMaxValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).where(
                            fieldAlias, "text_value", Comparison.LESS_OR_EQUAL,
                            field.textMaxValue.get()
                        )
                    );
                  }
                  break;
                default:
                  throw new IllegalArgumentException(
                      "Cannot search using type : " + field.type);
              }
              break;
            default:
              throw new IllegalArgumentException(
                  "Cannot search using search type : " + field.searchType);
          }

          // A MINMAX field with neither bound produces no conditions, and its join is then skipped
          // entirely, so it does not filter anything.
          if (!fieldConditions.isEmpty()) {

            for (final Conditions fieldCondition : fieldConditions) {
              fieldJoin.where(fieldCondition);
            }

            fieldJoins.add(fieldJoin);
          }
        }

        // Field joins are added to the builder only after all fields are processed; a field that
        // throws above therefore leaves the builder with no field joins at all.
        for (final Join fieldJoin : fieldJoins) {
          queryBuilder.join(fieldJoin);
        }
      }

      // First pass over predefined fields: only COLLECTION needs a join, and the other listed
      // fields add nothing here. get() on predefinedSearchField throws when absent, so every
      // activated predefined field must map to a SearchField.
      for (final FurnitureField field :
          search.get().activatedPredefinedFields()) {
        final SearchField predefinedField =
            field.productSheetField.predefinedSearchField().get();
        switch (predefinedField) {

          case PROVIDER:
          case REFERENCE:
          case NAME:
          case DIMENSION_X:
          case DIMENSION_Y:
          case DIMENSION_Z: {
            break;
          }
          // Joins collections on furnitures.collection_id with a LIKE on the collection name, so
          // only furniture whose collection name matches the text value is kept.
          case COLLECTION:
            queryBuilder.join(
                new Join(
                    "collections", "_id", "furnitures", "collection_id"
                ).where(
                    QueryBuilder.Conditions.forAnd().whereLike(
                        "collections", "name", field.textMainValue.get()
                    )
                )
            );
            break;

          // Any SearchField outside the seven handled here aborts the search before any predefined
          // WHERE condition is added.
          default:
            throw new IllegalArgumentException(
                "Unsuported search field : " + predefinedField);
        }
      }

      // Second pass adds the WHERE conditions, so all predefined joins are in place before any of
      // these conditions; COLLECTION was handled in the join pass and adds nothing here.
      for (final FurnitureField field :
          search.get().activatedPredefinedFields()) {
        final SearchField predefinedField =
            field.productSheetField.predefinedSearchField().get();
        switch (predefinedField) {

          // Provider, reference and name each become an AND-ed LIKE on the furnitures column using
          // the field's main text value.
          case PROVIDER:
            queryBuilder.where(
                QueryBuilder.Conditions.forAnd().whereLike(
                    "furnitures", "provider_name", field.textMainValue.get()
                )
            );
            break;
          case REFERENCE:
            queryBuilder.where(
                QueryBuilder.Conditions.forAnd().whereLike(
                    "furnitures", "reference", field.textMainValue.get()
                )
            );
            break;
          case NAME:
            queryBuilder.where(
                QueryBuilder.Conditions.forAnd().whereLike(
                    "furnitures", "name", field.textMainValue.get()
                )
            );
            break;
          case COLLECTION:
            break;
          // Dimension filters compare the furniture's own x, y or z with the optional min and max;
          // for example, min 50 alone keeps furniture with x >= 50 at any width above that.
          case DIMENSION_X:
            if (field.numericMinValue.isPresent()) {
              queryBuilder.where(
                  "furnitures", "x", Comparison.MORE_OR_EQUAL,
                  field.numericMinValue.get().floatValue()
              );
            }

            if (field.numericMaxValue.isPresent()) {
              queryBuilder.where(
                  "furnitures", "x", Comparison.LESS_OR_EQUAL,
                  field.numericMaxValue.get().floatValue()
              );
            }
            break;
          case DIMENSION_Y:
            if (field.numericMinValue.isPresent()) {
              queryBuilder.where(
                  "furnitures", "y", Comparison.MORE_OR_EQUAL,
                  field.numericMinValue.get().floatValue()
              );
            }

            if (field.numericMaxValue.isPresent()) {
              queryBuilder.where(
                  "furnitures", "y", Comparison.LESS_OR_EQUAL,
                  field.numericMaxValue.get().floatValue()
              );
            }
            break;
          case DIMENSION_Z:
            if (field.numericMinValue.isPresent()) {
              queryBuilder.where(
                  "furnitures", "z", Comparison.MORE_OR_EQUAL,
                  field.numericMinValue.get().floatValue()
              );
            }

            if (field.numericMaxValue.isPresent()) {
              queryBuilder.where(
                  "furnitures", "z", Comparison.LESS_OR_EQUAL,
                  field.numericMaxValue.get().floatValue()
              );
            }
            break;
          default:
            throw new IllegalArgumentException(
                "Unsuported search field : " + predefinedField);
        }
      }
    }

    // Filters on the linked category id, which is why category_links is joined above even when no
    // category column is selected.
    if (categoriesIds.isPresent()) {
      queryBuilder.whereIn("category_links", "category_id", categoriesIds.get());
    }

    // An empty list in any present Optional is still passed to whereIn; what that produces is up
    // to QueryBuilder.
    if (ids.isPresent()) {
      queryBuilder.whereIn("furnitures", "_id", ids.get());
    }

    if (collectionsId.isPresent()) {
      queryBuilder.where(
          "furnitures", "collection_id", collectionsId.get()
      );
    }

    if (references.isPresent()) {
      queryBuilder.whereIn("furnitures", "reference", references.get());
    }

    // Keeps only parametric furniture whose height and width ranges contain the requested size.
    // For example, height 200 matches parametric_height_min 180 and parametric_height_max 220 but
    // not max 190. Depth is not checked.
    if (parametricInformation.isPresent()) {
      queryBuilder.where(
          "furnitures", "parametric_height_max",
          Comparison.MORE_OR_EQUAL,
          parametricInformation.get().height
      ).where(
          "furnitures", "parametric_height_min",
          Comparison.LESS_OR_EQUAL,
          parametricInformation.get().height
      ).where(
          "furnitures", "parametric_width_max",
          Comparison.MORE_OR_EQUAL,
          parametricInformation.get().width
      ).where(
          "furnitures", "parametric_width_min",
          Comparison.LESS_OR_EQUAL,
          parametricInformation.get().width
      );
    }

    // LIGHT mode keeps furniture with no structure (the left join left structures._id NULL) or
    // whose structure is not a room; the two conditions are OR-ed and then AND-ed with the rest.
    if (loadMode == FurnitureLoader.LoadMode.LIGHT) {
      queryBuilder.where(
          QueryBuilder.Conditions.forOr().where(
              "structures", "_id", (Long) null
          ).where(
              "structures", "is_room", false
          )
      );
    }

    // Only one ORDER BY is added; any order not listed, including plain name ascending, falls to
    // name ascending.
    switch (sortingOrder) {
      case NAME_DSC:
        queryBuilder.orderBy("furnitures", "name", QueryBuilder.Direction.DESC);
        break;
      case PRICE_ASC:
        queryBuilder.orderBy("furnitures", "price", QueryBuilder.Direction.ASC);
        break;
      case PRICE_DSC:
        queryBuilder.orderBy("furnitures", "price", QueryBuilder.Direction.DESC);
        break;
      case POSITION:
        queryBuilder.orderBy("furnitures", "position", QueryBuilder.Direction.ASC);
        break;
      default:
        queryBuilder.orderBy("furnitures", "name", QueryBuilder.Direction.ASC);
    }

    // The types must follow the selected column order exactly; adding a furnitures column means
    // adding its type before structures._id.
    return database.database.query(
        queryBuilder.toString(),
        /* _id */ DataType.LONG,
        /* reference */ DataType.STRING,
        /* name */ DataType.STRING,
        /* short_description */ DataType.STRING,
        /* description */ DataType.STRING,
        /* url */ DataType.STRING,
        /* comment_number */ DataType.INT,
        /* popularity */ DataType.FLOAT,
        /* structure_id */ DataType.LONG,
        /* dressing_id */ DataType.LONG,
        /* theme_id */ DataType.LONG,
        /* assembly_id */ DataType.LONG,
        /* collection_id */ DataType.LONG,
        /* price */ DataType.BIG_DECIMAL,
        /* eco_tax */ DataType.BIG_DECIMAL,
        /* symbols */ DataType.STRING,
        /* x */ DataType.BIG_DECIMAL,
        /* y */ DataType.BIG_DECIMAL,
        /* z */ DataType.BIG_DECIMAL,
        /* x_overall */ DataType.BIG_DECIMAL,
        /* y_overall */ DataType.BIG_DECIMAL,
        /* z_overall */ DataType.BIG_DECIMAL,
        /* left_excess */ DataType.BIG_DECIMAL,
        /* front_excess */ DataType.BIG_DECIMAL,
        /* up_excess */ DataType.BIG_DECIMAL,
        /* diameter */ DataType.BIG_DECIMAL,
        /* volume */ DataType.BIG_DECIMAL,
        /* weight */ DataType.BIG_DECIMAL,
        /* max_load */ DataType.BIG_DECIMAL,
        /* size */ DataType.STRING,
        /* materials */ DataType.STRING,
        /* colors */ DataType.STRING,
        /* provider_name */ DataType.STRING,
        /* family */ DataType.STRING,
        /* subfamily */ DataType.STRING,
        /* parcel_count */ DataType.INT,
        /* parametric_depth_default */ DataType.BIG_DECIMAL,
        /* parametric_depth_max */ DataType.BIG_DECIMAL,
        /* parametric_depth_min */ DataType.BIG_DECIMAL,
        /* parametric_height_default */ DataType.BIG_DECIMAL,
        /* parametric_height_max */ DataType.BIG_DECIMAL,
        /* parametric_height_min */ DataType.BIG_DECIMAL,
        /* parametric_width_default */ DataType.BIG_DECIMAL,
        /* parametric_width_max */ DataType.BIG_DECIMAL,
        /* parametric_width_min */ DataType.BIG_DECIMAL,
        /* parametric_door_max_width */ DataType.BIG_DECIMAL,
        /* parametric_door_min_width */ DataType.BIG_DECIMAL,
        /* workspace_x */ DataType.BIG_DECIMAL,
        /* workspace_y */ DataType.BIG_DECIMAL,
        /* workspace_z */ DataType.BIG_DECIMAL,
        /* workspace_offset_x */ DataType.BIG_DECIMAL,
        /* workspace_offset_y */ DataType.BIG_DECIMAL,
        /* workspace_offset_z */ DataType.BIG_DECIMAL,
        /* position */ DataType.LONG,
        /* structures._id */ DataType.LONG,
        /* structures.is_room */ DataType.BOOLEAN,
        /* companies.display_price */ DataType.BOOLEAN,
        /* catalogs._id */ DataType.LONG,
        /* categories._id */ DataType.LONG
    );
  }

  /**
   * Starts an AND condition group that pins the dynamic field alias to this field's
   * product_sheet_field_id; callers then chain the value comparison onto the returned group.
   */
  private static Conditions productSheetFieldCondition(
      final FurnitureField field, final String fieldAlias
  ) {
    return QueryBuilder.Conditions.forAnd().where(
        fieldAlias, "product_sheet_field_id", field.productSheetField.id()
    );
  }

  /**
   * Runs one query that returns one row of eight scalar subqueries, each wrapped as a cast column.
   * The first two read the grouped collection_id and provider_name, and the other six are the min
   * and max of x, y and z over values strictly above zero. The strict > 0 excludes zero and
   * negative dimensions from the bounds; if no furniture has a positive value, that min or max
   * comes back NULL.
   */
  @Override
  public final PropertyCache getIndexes() {
    return database.database.query(
        QueryBuilder
            .create(150)
            .selectCast(
                QueryBuilder
                    .create(60)
                    .select("furnitures", false, "collection_id")
                    .from(new String[] {"furnitures"})
                    .groupBy("furnitures", "collection_id"),
                "INTEGER"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .select("furnitures", false, "provider_name")
                    .from(new String[] {"furnitures"})
                    .groupBy("furnitures", "provider_name"),
                "INTEGER"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .selectMin("furnitures", "x")
                    .from(new String[] {"furnitures"})
                    .where("furnitures", "x", Comparison.MORE, 0L),
                "REAL"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .selectMax("furnitures", "x")
                    .from(new String[] {"furnitures"})
                    .where("furnitures", "x", Comparison.MORE, 0L),
                "REAL"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .selectMin("furnitures", "y")
                    .from(new String[] {"furnitures"})
                    .where("furnitures", "y", Comparison.MORE, 0L),
                "REAL"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .selectMax("furnitures", "y")
                    .from(new String[] {"furnitures"})
                    .where("furnitures", "y", Comparison.MORE, 0L),
                "REAL"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .selectMin("furnitures", "z")
                    .from(new String[] {"furnitures"})
                    .where("furnitures", "z", Comparison.MORE, 0L),
                "REAL"
            ).selectCast(
                QueryBuilder
                    .create(60)
                    .selectMax("furnitures", "z")
                    .from(new String[] {"furnitures"})
                    .where("furnitures", "z", Comparison.MORE, 0L),
                "REAL"
            ).toString(),
        DataType.LONG,
        DataType.LONG,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL,
        DataType.BIG_DECIMAL
    );
  }

  /**
   * Lists _id, name, reference and catalog id for furniture whose structure_id matches the null
   * value, meaning furniture not tied to a structure. Left joins keep furniture without any
   * category (catalog id NULL), while furniture in several catalogs can yield more than one row.
   */
  @Override
  public final PropertyCache getNameReferenceQuery() {
    return database.database.query(
        QueryBuilder
            .create(200)
            .select("furnitures", true, new String[] {"_id", "name", "reference"})
            .select("catalogs", true, new String[] {"_id"})
            .from(new String[] {"furnitures"})
            .leftJoin(new Join("category_links", "furniture_id", "furnitures", "_id"))
            .leftJoin(
                new Join(
                    "categories",
                    "_id",
                    "category_links",
                    "category_id"
                )
            )
            .leftJoin(
                new Join("catalogs", "_id", "categories", "catalog_id")
            )
            .where("furnitures", "structure_id", (Long) null)
            .toString(),
        /* _id */ DataType.LONG,
        /* name */ DataType.STRING,
        /* reference */ DataType.STRING,
        /* catalog_id */ DataType.LONG
    );
  }

  /**
   * Picks structure-based furniture whose structure is not a room, whose theme_id is unset, and
   * for whose dressing_id a default theme exists. The structures join is inner, so furniture
   * without a structure is excluded, unlike in the left-joined catalog chain.
   */
  @Override
  public final PropertyCache getThemeQuery() {
    return database.database.query(
        QueryBuilder
            .create(200)
            .select("furnitures", true, new String[] {"_id", "name", "reference"})
            .select("catalogs", true, new String[] {"_id"})
            .from(new String[] {"furnitures"})
            .leftJoin(
                new Join("category_links", "furniture_id", "furnitures", "_id")
            )
            .leftJoin(
                new Join(
                    "categories",
                    "_id",
                    "category_links",
                    "category_id"
                )
            )
            .leftJoin(
                new Join("catalogs", "_id", "categories", "catalog_id")
            )
            .join(
                new Join(
                    "structures", "_id", "furnitures", "structure_id"
                ).where("structures", "is_room", false)
            )
            .whereExists(
                QueryBuilder
                    .create(200)
                    .select("themes", true, new String[] {"_id"})
                    .from(new String[] {"themes"})
                    .whereEqualsColumn("themes", "dressing_id", "furnitures", "dressing_id")
                    .where("themes", "is_default", true)
            )
            .where("furnitures", "theme_id", (Long) null)
            .toString(),
        /* _id */ DataType.LONG,
        /* name */ DataType.STRING,
        /* reference */ DataType.STRING,
        /* catalog_id */ DataType.LONG
    );
  }

  /**
   * Both branches start from the same non-room structure furniture and require a matching
   * ecolix_configuration_matching row; the flag only picks which theme that row must name.
   */
  @Override
  public final PropertyCache getThemeJoinQuery(final boolean ecoLix) {

    final QueryBuilder queryBuilder =
        QueryBuilder
            .create(200)
            .select("furnitures", true, new String[] {"_id", "name", "reference"})
            .select("catalogs", true, new String[] {"_id"})
            .from(new String[] {"furnitures"})
            .leftJoin(
                new Join("category_links", "furniture_id", "furnitures", "_id")
            )
            .leftJoin(
                new Join(
                    "categories",
                    "_id",
                    "category_links",
                    "category_id"
                )
            )
            .leftJoin(
                new Join("catalogs", "_id", "categories", "catalog_id")
            )
            .join(
                new Join(
                    "structures", "_id", "furnitures", "structure_id"
                ).where("structures", "is_room", false)
            );

    // With the flag set, furniture is joined to the default theme of its dressing, and the
    // matching row must link the furniture to that theme's _id. Furniture whose dressing has no
    // default theme is dropped by the inner join.
    if (ecoLix) {
      queryBuilder.join(
          new Join("themes", "dressing_id", "furnitures", "dressing_id").where(
              "themes", "is_default", true
          )
      ).whereExists(
          QueryBuilder.create(200)
              .select("ecolix_configuration_matching", true, new String[] {"_id"})
              .from(new String[] {"ecolix_configuration_matching"})
              .whereEqualsColumn(
                  "ecolix_configuration_matching", "furniture_id", "furnitures",
                  "_id"
              )
              .whereEqualsColumn(
                  "ecolix_configuration_matching", "theme_id", "themes",
                  "_id"
              )
      );
    } else {
      // Without the flag, the matching row must link the furniture to its own furnitures.theme_id,
      // so furniture with a NULL theme_id cannot match on that column.
      queryBuilder.whereExists(
          QueryBuilder.create(200)
              .select("ecolix_configuration_matching", true, new String[] {"_id"})
              .from(new String[] {"ecolix_configuration_matching"})
              .whereEqualsColumn(
                  "ecolix_configuration_matching", "furniture_id", "furnitures",
                  "_id"
              )
              .whereEqualsColumn(
                  "ecolix_configuration_matching", "theme_id", "furnitures",
                  "theme_id"
              )
      );
    }

    // Returns the same four columns, with the same types, as the other theme and name queries.
    return database.database.query(
        queryBuilder.toString(),
        /* _id */ DataType.LONG,
        /* name */ DataType.STRING,
        /* reference */ DataType.STRING,
        /* catalog_id */ DataType.LONG
    );
  }
}
