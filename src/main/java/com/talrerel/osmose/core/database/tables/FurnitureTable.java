package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loaders.FurnitureLoader;
import com.talrerel.osmose.core.c.d.search.FurnitureSearches;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder2;
import com.talrerel.osmose.core.sync.QueryBuilder2.Comparison;
import com.talrerel.osmose.core.sync.QueryBuilder2.Condition;
import com.talrerel.osmose.core.sync.QueryBuilder2.Join;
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
    super(database, defaultDataLayerType);
  }

  @Override
  public final void createTables() {
    // Column order here is the order the furnitures columns come back in searchFurnitures, whose
    // DataType list relies on it. A new column also needs a matching put in prepareUpdates and a
    // type in that list.
    database.connection.execute(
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
    // Supports the joins and filters on structure_id used by the search and query methods.
    database.connection.execute(
        "CREATE INDEX furnitures_structure_id_idx ON furnitures(structure_id ASC)");

    database.connection.execute(
        "CREATE TABLE accessory_relationships (_id INTEGER PRIMARY KEY" + ',' +
        "parent_id INTEGER" + ',' + "furniture_id INTEGER" + ',' +
        "accessory_id INTEGER" + ',' + "location_id TEXT" + ',' +
        "is_default BOOLEAN" + " )");
    // Matches lookups by parent and location. Parentless links use -1 here, as set in
    // prepareUpdates.
    database.connection.execute(
        "CREATE INDEX accessory_relationships_parent_idlocation_id_idx ON " +
        "accessory_relationships(parent_id, location_id )");
    database.connection.execute(
        "CREATE INDEX accessory_relationships_accessory_idfurniture_id_idx ON " +
        "accessory_relationships(accessory_id, furniture_id ASC)");
  }

  @Override
  protected final void recreateTable(final boolean withForeignKeys) {
    // Drops both tables this class creates. accessory_relationships is handled alongside
    // furnitures because its rows come from the same furniture payload.
    TableUtils.dropTable(database.connection, "furnitures", withForeignKeys);
    TableUtils.dropTable(database.connection, "accessory_relationships", withForeignKeys);
  }

  @Override
  public final io.b.f_2<TableRows> prepareUpdates(
      final io.b.f_2<MapParameters> data
  ) {
    // Each incoming furniture map becomes three row sets: one furnitures row, one category_links
    // row per category and one accessory_relationships row per accessory link.
    return data.b(
        new io.b.d.g() {
          @Override
          public final Object apply(final Object input) {
            final MapParameters furniture = (MapParameters) input;
            final List<TypedValues> furnituresList = new ArrayList<>();
            final List<TypedValues> categoryLinksList = new ArrayList<>();
            final List<TypedValues> accessoriesList = new ArrayList<>();
            final TypedValues linksValues = new TypedValues();
            // The same id is the furnitures primary key and the furniture_id of every category
            // link row built below.
            final long furnitureId = furniture.getLong("id");
            linksValues.put("_id", furnitureId);
            linksValues.put("reference", furniture.getString("reference"));
            linksValues.put("name", furniture.getString("name"));
            linksValues.put("short_description", furniture.getString("short_description"));
            linksValues.put("description", furniture.getString("description"));
            linksValues.put("url", furniture.getString("url"));
            // Server keys do not always match column names. Here comments_number goes to
            // comment_number; likewise accessorization_assembly_id, ecotax and color below.
            linksValues.put("comment_number", furniture.getLong("comments_number"));
            linksValues.put("popularity", furniture.getNumber("popularity"));
            linksValues.put("structure_id", furniture.getLong("structure_id"));
            linksValues.put("dressing_id", furniture.getLong("dressing_id"));
            linksValues.put("theme_id", furniture.getLong("theme_id"));
            linksValues.put(
                "assembly_id", furniture.getLong("accessorization_assembly_id"));
            linksValues.put("collection_id", furniture.getLong("collection_id"));
            linksValues.put("price", furniture.getDouble("price"));
            linksValues.put("eco_tax", furniture.getNumber("ecotax"));
            linksValues.put("symbols", furniture.getString("symbols"));
            linksValues.put("x", furniture.getNumber("x"));
            linksValues.put("y", furniture.getNumber("y"));
            linksValues.put("z", furniture.getNumber("z"));
            linksValues.put("x_overall", furniture.getNumber("x_overall"));
            linksValues.put("y_overall", furniture.getNumber("y_overall"));
            linksValues.put("z_overall", furniture.getNumber("z_overall"));
            linksValues.put("left_excess", furniture.getNumber("left_excess"));
            linksValues.put("front_excess", furniture.getNumber("front_excess"));
            linksValues.put("up_excess", furniture.getNumber("up_excess"));
            linksValues.put("diameter", furniture.getNumber("diameter"));
            linksValues.put("volume", furniture.getNumber("volume"));
            linksValues.put("weight", furniture.getNumber("weight"));
            linksValues.put("max_load", furniture.getNumber("max_load"));
            linksValues.put("size", furniture.getString("size"));
            linksValues.put("materials", furniture.getString("materials"));
            linksValues.put("colors", furniture.getString("color"));
            linksValues.put("provider_name", furniture.getString("provider_name"));
            linksValues.put("family", furniture.getString("family"));
            linksValues.put("subfamily", furniture.getString("subfamily"));
            linksValues.put("parcel_count", furniture.getLong("parcel_count"));
            linksValues.put(
                "parametric_depth_default",
                furniture.getNumber("parametric_depth_default")
            );
            linksValues.put(
                "parametric_depth_max", furniture.getNumber("parametric_depth_max"));
            linksValues.put(
                "parametric_depth_min", furniture.getNumber("parametric_depth_min"));
            linksValues.put(
                "parametric_height_default",
                furniture.getNumber("parametric_height_default")
            );
            linksValues.put(
                "parametric_height_max", furniture.getNumber("parametric_height_max"));
            linksValues.put(
                "parametric_height_min", furniture.getNumber("parametric_height_min"));
            linksValues.put(
                "parametric_width_default",
                furniture.getNumber("parametric_width_default")
            );
            linksValues.put(
                "parametric_width_max", furniture.getNumber("parametric_width_max"));
            linksValues.put(
                "parametric_width_min", furniture.getNumber("parametric_width_min"));
            linksValues.put(
                "parametric_door_max_width",
                furniture.getNumber("parametric_door_max_width")
            );
            linksValues.put(
                "parametric_door_min_width",
                furniture.getNumber("parametric_door_min_width")
            );
            linksValues.put("workspace_x", furniture.getNumber("workspace_x"));
            linksValues.put("workspace_y", furniture.getNumber("workspace_y"));
            linksValues.put("workspace_z", furniture.getNumber("workspace_z"));
            linksValues.put(
                "workspace_offset_x", furniture.getNumber("workspace_offset_x"));
            linksValues.put(
                "workspace_offset_y", furniture.getNumber("workspace_offset_y"));
            linksValues.put(
                "workspace_offset_z", furniture.getNumber("workspace_offset_z"));
            // Position defaults to 0 when absent, so such furniture sorts first under the POSITION
            // order.
            linksValues.put("position", furniture.getLongOrDefault("position", 0L));
            furnituresList.add(linksValues);


            // Category ids arrive as decimals. longValue drops any fractional part, so 12.0 is
            // stored as 12.
            for (final BigDecimal categoryId :
                furniture.getDecimalList("categories")) {
              final TypedValues categoryValues = new TypedValues();
              categoryValues.put("furniture_id", furnitureId);
              categoryValues.put("category_id", categoryId.longValue());
              categoryLinksList.add(categoryValues);
            }

            for (final Map<String, Object> accessoryLinkData :
                furniture.getMapList("accessory_links")) {
              final MapParameters accessoryLink =
                  new MapParameters(accessoryLinkData, false);
              final TypedValues accessoryValues = new TypedValues();
              accessoryValues.put("_id", accessoryLink.getLong("id"));
              // A link without a parent gets -1, not NULL, so it still matches equality lookups on
              // the parent_id and location_id index.
              accessoryValues.put(
                  "parent_id", accessoryLink.getLongOrDefault("parent_id", -1L));
              accessoryValues.put(
                  "furniture_id", accessoryLink.getLong("furniture_id"));
              accessoryValues.put(
                  "accessory_id", accessoryLink.getLong("accessory_id"));
              accessoryValues.put(
                  "location_id", accessoryLink.getString("location_id"));
              // A missing is_default is stored as false.
              accessoryValues.put(
                  "is_default", accessoryLink.getBooleanOrDefault("is_default", false));
              accessoriesList.add(accessoryValues);
            }

            // Table names here must match the tables the rows are written to. category_links and
            // accessory_relationships carry the furniture id under furniture_id, as relatedTables
            // declares.
            return io.b.f_2.a(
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

  @Override
  public final String tableName() {
    return "furnitures";
  }

  /**
   * Each pair names a child table and its column that holds furnitures._id.
   */
  @Override
  public final List<Pair<String, String>> relatedTables() {
    final List<Pair<String, String>> related = Lists.a();
    related.add(new Pair<>("category_links", "furniture_id"));
    related.add(new Pair<>("accessory_relationships", "furniture_id"));
    return related;
  }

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
    final QueryBuilder2 queryBuilder = QueryBuilder2
        .create(2000)
        .select("furnitures", true, new String[0])
        .select("structures", false, new String[] {"_id", "is_room"})
        .select("companies", false, new String[] {"display_price"})
        .select("catalogs", false, new String[] {"_id"});
    // Without a category filter a constant takes the place of categories._id, so the result always
    // has the same column count and the last LONG reads -1.
    if (categoriesIds.isPresent()) {
      queryBuilder.select("categories", false, new String[] {"_id"});
    } else {
      queryBuilder.selectConstant(-1L, false);
    }
    // Structures are left joined, so furniture with no structure is kept with a NULL
    // structures._id. The category, catalog and company joins are inner, so furniture with no
    // category link is dropped. A furniture linked to several categories appears once per link.
    queryBuilder
        .from(new String[] {"furnitures"})
        .leftJoin(new Join("structures", "_id", "furnitures", "structure_id"))
        .join(new Join("category_links", "furniture_id", "furnitures", "_id"))
        .join(new Join("categories", "_id", "category_links", "category_id"))
        .join(new Join("catalogs", "_id", "categories", "catalog_id"))
        .join(new Join("companies", "_id", "catalogs", "company_id"));

    if (search.isPresent() && search.c().isActivated()) {

      final Set<FurnitureField> fieldableFields =
          search.c().activatedGenericFields();

      if (!fieldableFields.isEmpty()) {

        final List<Join> fieldJoins = Lists.a();
        final List<Condition> fieldConditions = Lists.a();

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
          ).andEquals(
              fieldAlias,
              "fieldable_type",
              FieldableType.FURNITURE.serverValue()
          );

          // The list is reused for every field. It is cleared here so one field's conditions never
          // reach the next field's join, since they were already copied onto that join.
          fieldConditions.clear();

          switch (field.searchType) {
            case CONTAINS:
              switch (field.type) {
                // In CONTAINS mode a numeric field needs an exact match on the value as a float,
                // not a range.
                case NUMERIC:
                  fieldConditions.add(
                      productSheetFieldCondition(field, fieldAlias).compare(
                          fieldAlias, "numeric_value", Comparison.EQUAL,
                          field.numericMainValue.c().floatValue()
                      )
                  );
                  break;
                case TEXT:
                  fieldConditions.add(
                      productSheetFieldCondition(field, fieldAlias).contains(
                          fieldAlias, "text_value",
                          field.textMainValue.c()
                      )
                  );
                  break;
                default:
                  throw new IllegalArgumentException(
                      "Cannot search using type : " + field.type);
              }
              break;
            case MINMAX:
              switch (field.type) {

                case NUMERIC:
                  if (field.numericMinValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).compare(
                            fieldAlias, "numeric_value", Comparison.MORE_OR_EQUAL,
                            field.numericMinValue.c().floatValue()
                        )
                    );
                  }

                  if (field.numericMaxValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).compare(
                            fieldAlias, "numeric_value", Comparison.LESS_OR_EQUAL,
                            field.numericMaxValue.c().floatValue()
                        )
                    );
                  }
                  break;
                case TEXT:
                  if (field.textMinValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).compare(
                            fieldAlias, "text_value", Comparison.MORE_OR_EQUAL,
                            field.textMinValue.c()
                        )
                    );
                  }

                  if (field.textMaxValue.isPresent()) {
                    fieldConditions.add(
                        productSheetFieldCondition(field, fieldAlias).compare(
                            fieldAlias, "text_value", Comparison.LESS_OR_EQUAL,
                            field.textMaxValue.c()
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

          // A MINMAX field with neither bound gives no condition, and then its join is left out,
          // so it does not filter. Any join that is added is inner, so only furniture with a
          // matching link row for that field passes.
          if (!fieldConditions.isEmpty()) {

            for (final Condition fieldCondition : fieldConditions) {
              fieldJoin.andCondition(fieldCondition);
            }

            fieldJoins.add(fieldJoin);
          }
        }

        for (final Join fieldJoin : fieldJoins) {
          queryBuilder.join(fieldJoin);
        }
      }

      // Predefined fields are handled in two passes: this one adds joins, and only COLLECTION
      // needs one. The next pass adds where conditions for the rest. Both switches throw on a
      // value they don't list, so a new SearchField needs a case in each.
      for (final FurnitureField field :
          search.c().activatedPredefinedFields()) {
        final SearchField predefinedField =
            field.productSheetField.predefinedSearchField().c();
        switch (predefinedField) {

          case PROVIDER:
          case REFERENCE:
          case NAME:
          case DIMENSION_X:
          case DIMENSION_Y:
          case DIMENSION_Z: {
            break;
          }
          case COLLECTION:
            queryBuilder.join(
                new Join(
                    "collections", "_id", "furnitures", "collection_id"
                ).andCondition(
                    QueryBuilder2.Condition.allOf().contains(
                        "collections", "name", field.textMainValue.c()
                    )
                )
            );
            break;

          default:
            throw new IllegalArgumentException(
                "Unsuported search field : " + predefinedField);
        }
      }

      // Where pass: COLLECTION is already filtered by its join and does nothing here. Each
      // dimension bound is optional and inclusive. For example, a DIMENSION_X with min 40 and max
      // 90 keeps x values from 40 to 90.
      for (final FurnitureField field :
          search.c().activatedPredefinedFields()) {
        final SearchField predefinedField =
            field.productSheetField.predefinedSearchField().c();
        switch (predefinedField) {

          case PROVIDER:
            queryBuilder.where(
                QueryBuilder2.Condition.allOf().contains(
                    "furnitures", "provider_name", field.textMainValue.c()
                )
            );
            break;
          case REFERENCE:
            queryBuilder.where(
                QueryBuilder2.Condition.allOf().contains(
                    "furnitures", "reference", field.textMainValue.c()
                )
            );
            break;
          case NAME:
            queryBuilder.where(
                QueryBuilder2.Condition.allOf().contains(
                    "furnitures", "name", field.textMainValue.c()
                )
            );
            break;
          case COLLECTION:
            break;
          case DIMENSION_X:
            if (field.numericMinValue.isPresent()) {
              queryBuilder.whereCompare(
                  "furnitures", "x", Comparison.MORE_OR_EQUAL,
                  field.numericMinValue.c().floatValue()
              );
            }

            if (field.numericMaxValue.isPresent()) {
              queryBuilder.whereCompare(
                  "furnitures", "x", Comparison.LESS_OR_EQUAL,
                  field.numericMaxValue.c().floatValue()
              );
            }
            break;
          case DIMENSION_Y:
            if (field.numericMinValue.isPresent()) {
              queryBuilder.whereCompare(
                  "furnitures", "y", Comparison.MORE_OR_EQUAL,
                  field.numericMinValue.c().floatValue()
              );
            }

            if (field.numericMaxValue.isPresent()) {
              queryBuilder.whereCompare(
                  "furnitures", "y", Comparison.LESS_OR_EQUAL,
                  field.numericMaxValue.c().floatValue()
              );
            }
            break;
          case DIMENSION_Z:
            if (field.numericMinValue.isPresent()) {
              queryBuilder.whereCompare(
                  "furnitures", "z", Comparison.MORE_OR_EQUAL,
                  field.numericMinValue.c().floatValue()
              );
            }

            if (field.numericMaxValue.isPresent()) {
              queryBuilder.whereCompare(
                  "furnitures", "z", Comparison.LESS_OR_EQUAL,
                  field.numericMaxValue.c().floatValue()
              );
            }
            break;
          default:
            throw new IllegalArgumentException(
                "Unsuported search field : " + predefinedField);
        }
      }
    }

    if (categoriesIds.isPresent()) {
      queryBuilder.whereIn("category_links", "category_id", categoriesIds.c());
    }

    if (ids.isPresent()) {
      queryBuilder.whereIn("furnitures", "_id", ids.c());
    }

    if (collectionsId.isPresent()) {
      queryBuilder.whereIs(
          "furnitures", "collection_id", collectionsId.c()
      );
    }

    if (references.isPresent()) {
      queryBuilder.whereIn("furnitures", "reference", references.c());
    }

    // Keeps furniture whose parametric ranges contain the requested size, inclusive at both ends.
    // For example, height 80 matches min 60 and max 120, but not min 85. A NULL bound makes its
    // SQL comparison not true, so that furniture is excluded.
    if (parametricInformation.isPresent()) {
      queryBuilder.andCompare(
          "furnitures", "parametric_height_max",
          Comparison.MORE_OR_EQUAL,
          parametricInformation.c().height
      ).andCompare(
          "furnitures", "parametric_height_min",
          Comparison.LESS_OR_EQUAL,
          parametricInformation.c().height
      ).andCompare(
          "furnitures", "parametric_width_max",
          Comparison.MORE_OR_EQUAL,
          parametricInformation.c().width
      ).andCompare(
          "furnitures", "parametric_width_min",
          Comparison.LESS_OR_EQUAL,
          parametricInformation.c().width
      );
    }

    // The LIGHT mode keeps furniture with no structure (NULL from the left join) or with a
    // structure that is not a room.
    if (loadMode == FurnitureLoader.LoadMode.LIGHT) {
      queryBuilder.where(
          QueryBuilder2.Condition.anyOf().equalTo(
              "structures", "_id", (Boolean) null
          ).equalTo(
              "structures", "is_room", false
          )
      );
    }

    switch (sortingOrder) {
      case NAME_DSC:
        queryBuilder.orderBy("furnitures", "name", QueryBuilder2.Direction.DESC);
        break;
      case PRICE_ASC:
        queryBuilder.orderBy("furnitures", "price", QueryBuilder2.Direction.ASC);
        break;
      case PRICE_DSC:
        queryBuilder.orderBy("furnitures", "price", QueryBuilder2.Direction.DESC);
        break;
      case POSITION:
        queryBuilder.orderBy("furnitures", "position", QueryBuilder2.Direction.ASC);
        break;
      // Any order not listed, including an ascending name order, sorts by name ascending.
      default:
        queryBuilder.orderBy("furnitures", "name", QueryBuilder2.Direction.ASC);
    }

    // The types below are read by position, so they must follow the select order exactly: every
    // furnitures column in the order createTables declares them, then structures._id,
    // structures.is_room, companies.display_price, catalogs._id, and last either categories._id or
    // the -1 constant. Adding, removing or moving a column in createTables, or a select above,
    // shifts every later value.
    return database.connection.query(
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
   * Every dynamic-field condition carries a match on the field's product_sheet_field_id, so a
   * value stored for another field on the same alias cannot satisfy it. A MINMAX field with both
   * bounds repeats this match on each of its two conditions.
   */
  private static Condition productSheetFieldCondition(
      final FurnitureField field, final String fieldAlias
  ) {
    return QueryBuilder2.Condition.allOf().equalTo(
        fieldAlias, "product_sheet_field_id", field.productSheetField.id()
    );
  }

  /**
   * Returns one row of eight values in this order: two grouped subqueries (collection_id,
   * provider_name), then min and max of x, of y and of z. The types listed below must keep that
   * order.
   */
  @Override
  public final PropertyCache getIndexes() {
    return database.connection.query(
        QueryBuilder2
            .create(150)
            .selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectColumn("furnitures", "collection_id", false)
                    .from(new String[] {"furnitures"})
                    .groupBy("furnitures", "collection_id"),
                "INTEGER"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectColumn("furnitures", "provider_name", false)
                    .from(new String[] {"furnitures"})
                    .groupBy("furnitures", "provider_name"),
                "INTEGER"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectMin("furnitures", "x")
                    .from(new String[] {"furnitures"})
                    .whereCompare("furnitures", "x", Comparison.MORE, 0L),
                "REAL"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectMax("furnitures", "x")
                    .from(new String[] {"furnitures"})
                    .whereCompare("furnitures", "x", Comparison.MORE, 0L),
                "REAL"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectMin("furnitures", "y")
                    .from(new String[] {"furnitures"})
                    .whereCompare("furnitures", "y", Comparison.MORE, 0L),
                "REAL"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectMax("furnitures", "y")
                    .from(new String[] {"furnitures"})
                    .whereCompare("furnitures", "y", Comparison.MORE, 0L),
                "REAL"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectMin("furnitures", "z")
                    .from(new String[] {"furnitures"})
                    .whereCompare("furnitures", "z", Comparison.MORE, 0L),
                "REAL"
            ).selectSubquery(
                QueryBuilder2
                    .create(60)
                    .selectMax("furnitures", "z")
                    .from(new String[] {"furnitures"})
                    .whereCompare("furnitures", "z", Comparison.MORE, 0L),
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
   * Lists furniture without a structure. Category and catalog are left joined, so furniture with
   * no category still appears with a NULL catalog id, and linked furniture appears once per
   * category link.
   */
  @Override
  public final PropertyCache getNameReferenceQuery() {
    return database.connection.query(
        QueryBuilder2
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
            .whereIs("furnitures", "structure_id", null)
            .toString(),
        /* _id */ DataType.LONG,
        /* name */ DataType.STRING,
        /* reference */ DataType.STRING,
        /* catalog_id */ DataType.LONG
    );
  }

  /**
   * Lists furniture whose structure is not a room, whose theme_id is NULL, and whose dressing has
   * a default theme according to the subquery. The structures join is inner, so furniture without
   * a structure is left out.
   */
  @Override
  public final PropertyCache getThemeQuery() {
    return database.connection.query(
        QueryBuilder2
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
                ).andEquals("structures", "is_room", false)
            )
            .whereSubquery(
                QueryBuilder2
                    .create(200)
                    .select("themes", true, new String[] {"_id"})
                    .from(new String[] {"themes"})
                    .whereColumnsEqual("themes", "dressing_id", "furnitures", "dressing_id")
                    .whereEquals("themes", "is_default", true)
            )
            .whereIs("furnitures", "theme_id", null)
            .toString(),
        /* _id */ DataType.LONG,
        /* name */ DataType.STRING,
        /* reference */ DataType.STRING,
        /* catalog_id */ DataType.LONG
    );
  }

  /**
   * Lists non-room furniture that has a row in ecolix_configuration_matching for its theme. With
   * ecoLix the theme is the default theme of the furniture's dressing, joined here. Without it the
   * theme is the furniture's own theme_id.
   */
  @Override
  public final PropertyCache getThemeJoinQuery(final boolean ecoLix) {

    final QueryBuilder2 queryBuilder =
        QueryBuilder2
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
                ).andEquals("structures", "is_room", false)
            );

    if (ecoLix) {
      // An inner join, so furniture whose dressing has no default theme is dropped, and the
      // subquery below can refer to themes._id.
      queryBuilder.join(
          new Join("themes", "dressing_id", "furnitures", "dressing_id").andEquals(
              "themes", "is_default", true
          )
      ).whereSubquery(
          QueryBuilder2.create(200)
              .select("ecolix_configuration_matching", true, new String[] {"_id"})
              .from(new String[] {"ecolix_configuration_matching"})
              .whereColumnsEqual(
                  "ecolix_configuration_matching", "furniture_id", "furnitures",
                  "_id"
              )
              .whereColumnsEqual(
                  "ecolix_configuration_matching", "theme_id", "themes",
                  "_id"
              )
      );
    } else {
      // A furniture with a NULL theme_id cannot match this column equality in SQL.
      queryBuilder.whereSubquery(
          QueryBuilder2.create(200)
              .select("ecolix_configuration_matching", true, new String[] {"_id"})
              .from(new String[] {"ecolix_configuration_matching"})
              .whereColumnsEqual(
                  "ecolix_configuration_matching", "furniture_id", "furnitures",
                  "_id"
              )
              .whereColumnsEqual(
                  "ecolix_configuration_matching", "theme_id", "furnitures",
                  "theme_id"
              )
      );
    }

    return database.connection.query(
        queryBuilder.toString(),
        /* _id */ DataType.LONG,
        /* name */ DataType.STRING,
        /* reference */ DataType.STRING,
        /* catalog_id */ DataType.LONG
    );
  }
}
