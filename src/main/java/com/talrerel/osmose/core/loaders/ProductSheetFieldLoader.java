/*
 * Reads product sheet fields for an optional catalog id and a set of category ids in one query.
 * Each row becomes a ProductSheetField that goes both into the caller's map and into a shared
 * cache bounded to 50 entries. load clears that cache after the base DataLayer load.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.objects.server.ProductSheetField;

import java.util.Collection;
import java.util.Map;

public final class ProductSheetFieldLoader extends DataLayer {
  final Cache<Long, ProductSheetField> cache = CacheBuilder.newBuilder().maximumSize(50L).build();

  public ProductSheetFieldLoader(final DataLayerFactory factory) {
    super(factory);
  }

  @Override
  public final void load() {
    super.load();
    this.cache.invalidateAll();
  }

  final void loadFields(final Map<Long, ProductSheetField> fields, Optional<Long> catalogId, final Collection<Long> categoryIds) {
    final PropertyCache data = this.factory.dataSource.database().optionalIdSearches().selectFields(catalogId, categoryIds);

    try {
      // One temp-data object is reused for every row. Each field it carries is set again per row
      // before the constructor reads it, so no value carries over between rows.
      ProductSheetField.ProductSheetFieldTempData field = new ProductSheetField.ProductSheetFieldTempData();
      while (data.refresh()) {
        field.id = data.getLong(0);
        field.type = FieldType.fromValue(data.getString(2));
        field.name = data.getString(3);
        field.position = data.getLong(4);
        field.icon = data.findString(5);
        field.units = data.findString(6);
        // Always absent on this path, whatever the row holds.
        field.predefinedSearchField = Optional.absent();
        field.searchType = FieldSearchType.fromValue(data.getString(7));
        field.searchName = data.findString(8);

        final ProductSheetField productSheetField = new ProductSheetField(field);
        // The cache and the caller's map are both keyed by id, so a later row with the same id
        // replaces the earlier one in each.
        this.cache.put(productSheetField.id(), productSheetField);
        fields.put(productSheetField.id(), productSheetField);
      }
    } finally {
      data.load();
    }
  }
}
