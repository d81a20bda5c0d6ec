/*
 * Turns one catalog record received as MapParameters into a single row for the "catalogs" table,
 * wrapped in TableRows. Each column is read from a same-named or near-named server key. Optional
 * values pass through as nullable and flags default to false. Enumerated settings (measurement
 * system, visualization mode, photo styles, sort orders, description tabs) go through their enum
 * parsers, so only server values those parsers yield are stored. The one shared instance holds no
 * fields, so a stream can reuse it for every record.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.catalog.MeasurementSystem;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Maps server catalog parameters to rows of the catalogs table. */
final class CatalogMapper implements io.reactivex.functions.Function {

  /** Internal instance. */
  private static final CatalogMapper INSTANCE = new CatalogMapper();

  /** Singleton constructor. */
  private CatalogMapper() {
    super();
  }

  /** Accessor to singleton. */
  public static io.reactivex.functions.Function getInstance() {
    // Returned typed as an RxJava Function so callers can hand it straight to Flowable.map; every
    // call yields the same stateless instance.
    return INSTANCE;
  }

  /**
   * The argument must be a MapParameters, otherwise the cast below throws ClassCastException; the
   * result is always a TableRows for "catalogs" holding exactly one row.
   */
  @Override
  public Object apply(Object parameters) {
    final MapParameters network = (MapParameters) parameters;

    // Parsed before the row is built but stored last. Any exception from parsing, not just an
    // unknown value, falls back to METRIC, so the NOT NULL measurement_system column always gets a
    // value. A missing key reaches the parser as "".
    MeasurementSystem system;
    try {
      system =
          MeasurementSystem.safeFromValue(
              network.getStringOrDefault("measurement_system", ""));
    } catch (Exception e) {
      system = MeasurementSystem.METRIC;
    }

    final List<TypedValues> content = new ArrayList<>();
    final TypedValues catalog = new TypedValues();
    catalog.putLong("_id", network.getNullableLong("id"));
    catalog.putString("name", network.getNullableString("name"));
    catalog.putString("short_name", network.getNullableString("short_name"));
    catalog.putString("description", network.getNullableString("description"));
    // Only tab names that FurnitureDescTabs.ServerTabs recognises are kept; an
    // IllegalArgumentException drops that one name and the loop goes on, while any other exception
    // escapes apply.
    final List<String> tabs = Lists.newArrayList();
    for (String tabName : network.getStringList("furniture_description_tabs")) {
      try {
        tabs.add(FurnitureDescTabs.ServerTabs.fromValue(tabName).serverValue());
      } catch (IllegalArgumentException e) {
        // Unknown tabs are skipped.
      }
    }
    // The kept names are joined with commas and no spaces, e.g. three names whose middle one is
    // unknown give "first,third"; an empty or fully unknown list stores the empty string rather
    // than null.
    catalog.putString(
        "furniture_description_tabs",
        Joiner.on(",").join(tabs)
    );
    // A missing key defaults to the server value of USE_COMPANY_VALUE before parsing, so an absent
    // setting and an explicit company-value setting store the same text.
    catalog.putString(
        "visualization_mode",
        Mode3d.safeFromValue(network.getStringOrDefault(
                "visualization_mode", Mode3d.USE_COMPANY_VALUE.serverValue())
        ).serverValue()
    );
    catalog.putLong("company_id", network.getNullableLong("company_id"));
    // Every occurrence of "catalog_" is removed before parsing, so "catalog_abc" is looked up as
    // "abc"; this lets the shared PhotoStyle parser read this key's prefixed values.
    catalog.putString(
        "catalog_photo_style",
        PhotoStyle.safeFromValue(
                network
                    .getStringOrDefault("catalog_photo_scale_policy", "")
                    .replace("catalog_", "")
        ).serverValue()
    );
    // Read without any prefix stripping, unlike the catalog and accessories variants around it.
    catalog.putString(
        "photo_style",
        PhotoStyle.safeFromValue(
                network.getStringOrDefault("photo_scale_policy", "")
        ).serverValue()
    );
    // Same as the catalog style but with "accessories_" removed, e.g. "accessories_abc" becomes
    // "abc".
    catalog.putString(
        "accessories_photo_style",
        PhotoStyle.safeFromValue(
                network
                    .getStringOrDefault("accessories_photo_scale_policy", "")
                    .replace("accessories_", "")
        ).serverValue()
    );
    catalog.putString("x", network.getNullableString("x"));
    catalog.putString("y", network.getNullableString("y"));
    catalog.putString("z", network.getNullableString("z"));
    // When the server omits a currency, the text for Strings.CURRENCY_DEFAULT from the Model
    // singleton is stored instead, so this column depends on Model being available at map time.
    catalog.putString(
        "currency",
        network.getStringOrDefault(
            "currency", Model.instance().text(Strings.CURRENCY_DEFAULT)
        )
    );
    catalog.putLong("primary_category", network.getNullableLong("primary_category_id"));
    catalog.putLong("secondary_category", network.getNullableLong("secondary_category_id"));
    // Absent flags store false rather than null.
    catalog.putBoolean("datasheet", network.getBoolean("datasheet", false));
    catalog.putBoolean("extended_cells", network.getBoolean("extended_cells", false));
    // An absent coefficient stores one.
    catalog.putDouble(
        "price_coefficient",
        network.getDoubleOrDefault(
                "price_coefficient", BigDecimal.ONE
        )
    );
    catalog.putString("option_string_1", network.getNullableString("option_string_1"));
    catalog.putString("option_string_2", network.getNullableString("option_string_2"));
    catalog.putString("option_string_3", network.getNullableString("option_string_3"));
    catalog.putString("option_string_4", network.getNullableString("option_string_4"));
    catalog.putString("option_string_5", network.getNullableString("option_string_5"));
    // Numeric options are read and stored as strings, matching their TEXT columns.
    catalog.putString("option_number_1", network.getNullableString("option_number_1"));
    catalog.putString("option_number_2", network.getNullableString("option_number_2"));
    catalog.putString("option_number_3", network.getNullableString("option_number_3"));
    catalog.putString("option_number_4", network.getNullableString("option_number_4"));
    catalog.putString("option_number_5", network.getNullableString("option_number_5"));
    // Parametric bounds are copied as given and stay null when absent, with no default applied.
    catalog.putDouble(
        "parametric_depth_default", network.getNullableDouble("parametric_depth_default"));
    catalog.putDouble("parametric_depth_max", network.getNullableDouble("parametric_depth_max"));
    catalog.putDouble("parametric_depth_min", network.getNullableDouble("parametric_depth_min"));
    catalog.putDouble(
        "parametric_height_default", network.getNullableDouble("parametric_height_default"));
    catalog.putDouble("parametric_height_max", network.getNullableDouble("parametric_height_max"));
    catalog.putDouble("parametric_height_min", network.getNullableDouble("parametric_height_min"));
    catalog.putDouble(
        "parametric_width_default", network.getNullableDouble("parametric_width_default"));
    catalog.putDouble("parametric_width_max", network.getNullableDouble("parametric_width_max"));
    catalog.putDouble("parametric_width_min", network.getNullableDouble("parametric_width_min"));
    catalog.putDouble(
        "parametric_door_max_width", network.getNullableDouble("parametric_door_max_width"));
    catalog.putDouble(
        "parametric_door_min_width", network.getNullableDouble("parametric_door_min_width"));
    // Each ordering key is read with "" as its default and passed through
    // SortingOrder.safeFromValue, so the stored text is a SortingOrder server value; the same
    // pattern repeats for all eleven order columns down to zone_order.
    catalog.putString(
        "accessory_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("accessory_order", "")
        ).serverValue()
    );
    catalog.putString(
        "location_order",
        SortingOrder
            .safeFromValue(
                network.getStringOrDefault("location_order", "")
            )
            .serverValue()
    );
    catalog.putString(
        "assembly_theme_order",
        SortingOrder
            .safeFromValue(
                network.getStringOrDefault("assembly_theme_order", "")
            )
            .serverValue()
    );
    catalog.putString(
        "capture_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("capture_order", "")
        ).serverValue()
    );
    catalog.putString(
        "category_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("category_order", "")
        ).serverValue()
    );
    catalog.putString(
        "dressing_theme_order",
        SortingOrder
            .safeFromValue(
                network.getStringOrDefault("dressing_theme_order", "")
            )
            .serverValue()
    );
    catalog.putString(
        "furniture_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("furniture_order", "")
        ).serverValue());
    catalog.putString(
        "furniture_variant_order",
        SortingOrder
            .safeFromValue(
                network.getStringOrDefault("furniture_variant_order", "")
            )
            .serverValue()
    );
    catalog.putString(
        "shade_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("shade_order", "")
        ).serverValue()
    );
    catalog.putString(
        "tag_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("tag_order", "")
        ).serverValue()
    );
    catalog.putString(
        "zone_order",
        SortingOrder.safeFromValue(
                network.getStringOrDefault("zone_order", "")
        ).serverValue()
    );
    // Each search field pairs an enabled flag, false when absent, with an optional label that
    // stays null when absent.
    catalog.putBoolean("x_search_enabled", network.getBoolean("x_search_enabled", false));
    catalog.putString("x_search_name", network.getNullableString("x_search_name"));
    catalog.putBoolean("y_search_enabled", network.getBoolean("y_search_enabled", false));
    catalog.putString("y_search_name", network.getNullableString("y_search_name"));
    catalog.putBoolean("z_search_enabled", network.getBoolean("z_search_enabled", false));
    catalog.putString("z_search_name", network.getNullableString("z_search_name"));
    catalog.putBoolean("name_search_enabled", network.getBoolean("name_search_enabled", false));
    catalog.putString("name_search_name", network.getNullableString("name_search_name"));
    catalog.putBoolean(
        "reference_search_enabled", network.getBoolean("reference_search_enabled", false));
    catalog.putString("reference_search_name", network.getNullableString("reference_search_name"));
    catalog.putBoolean(
        "collection_search_enabled", network.getBoolean("collection_search_enabled", false));
    catalog.putString(
        "collection_search_name", network.getNullableString("collection_search_name"));
    catalog.putBoolean(
        "provider_search_enabled", network.getBoolean("provider_search_enabled", false));
    catalog.putString("provider_search_name", network.getNullableString("provider_search_name"));
    // Written from the value computed at the top of apply, never from the raw key.
    catalog.putString("measurement_system", system.serverValue());
    content.add(catalog);
    // The list holds only the single catalog row built above.
    return new TableRows("catalogs", content);
  }
}
