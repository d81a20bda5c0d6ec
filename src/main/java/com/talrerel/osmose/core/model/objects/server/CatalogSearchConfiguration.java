/*
 * Builds the catalog's search-field layout from a mutable holder of flags and labels. Seven
 * predefined fields (name, reference, collection, provider and the X, Y and Z dimensions) are
 * created one after another from a single reused ProductSheetField temp record. A list of generic
 * fields is taken from the holder as it is. Text fields get a CONTAINS search and dimension fields
 * a MINMAX search when their flag is set, and DISABLED otherwise. While building, the constructor
 * ORs every field's enabled state into one flag, which isSearchEnabled returns.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;

import java.io.Serializable;
import java.util.List;

/**
 * Configuration of what is being displayed in the catalog optional search fields section of the interface.
 */
public final class CatalogSearchConfiguration implements Serializable {
  /**
   * Computed once in the constructor as the OR of every predefined and generic field's
   * searchType().isEnabled(), so it does not change after construction.
   */
  private final boolean isSearchEnabled;

  public final ProductSheetField nameItem;
  public final ProductSheetField referenceItem;
  public final ProductSheetField collectionItem;
  public final ProductSheetField providerItem;
  public final ProductSheetField xItem;
  public final ProductSheetField yItem;
  public final ProductSheetField zItem;
  /**
   * Holds the same list object as the holder, since the assignment copies the reference, so later
   * changes to that list show here while isSearchEnabled keeps its construction-time value.
   */
  public final List<ProductSheetField> genericItems;

  /**
   * Constructor.
   */
  public CatalogSearchConfiguration(CatalogSearchConfigurationTemp tmpData) {
    boolean isSearchEnabled = false;

    // One temp record is mutated and reused for all seven fields, and each block overwrites only
    // what differs, so type, name, icon and units carry over from the blocks before it.
    ProductSheetField.ProductSheetFieldTempData fieldTempData =
        new ProductSheetField.ProductSheetFieldTempData();

    fieldTempData.type = FieldType.TEXT;
    fieldTempData.name = "";
    fieldTempData.icon = Optional.absent();
    fieldTempData.units = Optional.absent();
    {
      fieldTempData.searchType = tmpData.nameSearchEnabled ? FieldSearchType.CONTAINS : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.nameSearchName;
      // Ids and positions start at -7 and go up by one per block: name -7, reference -6,
      // collection -5, provider -4, X -3, Y -2, Z -1.
      fieldTempData.id = -7;
      fieldTempData.position = -7;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.NAME);
      // With |= a single enabled field is enough to make the whole configuration report search as
      // enabled.
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      nameItem = new ProductSheetField(fieldTempData);
    }
    {
      fieldTempData.searchType = tmpData.referenceSearchEnabled ? FieldSearchType.CONTAINS : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.referenceSearchName;
      // These are increments, not literal values, so reordering or inserting a block shifts the id
      // and position of every block after it.
      fieldTempData.id += 1;
      fieldTempData.position += 1;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.REFERENCE);
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      referenceItem = new ProductSheetField(fieldTempData);
    }
    {
      fieldTempData.searchType = tmpData.collectionSearchEnabled ? FieldSearchType.CONTAINS : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.collectionSearchName;
      fieldTempData.id += 1;
      fieldTempData.position += 1;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.COLLECTION);
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      collectionItem = new ProductSheetField(fieldTempData);
    }
    {
      fieldTempData.searchType = tmpData.providerSearchEnabled ? FieldSearchType.CONTAINS : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.providerSearchName;
      fieldTempData.id += 1;
      fieldTempData.position += 1;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.PROVIDER);
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      providerItem = new ProductSheetField(fieldTempData);
    }
    {
      fieldTempData.id += 1;
      // Switching to NUMERIC here also covers Y and Z, because the record is never reset between
      // blocks.
      fieldTempData.type = FieldType.NUMERIC;
      fieldTempData.position += 1;
      // Dimensions use a min/max range search instead of the text CONTAINS search.
      fieldTempData.searchType = tmpData.xSearchEnabled ? FieldSearchType.MINMAX : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.xSearchName;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.DIMENSION_X);
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      xItem = new ProductSheetField(fieldTempData);
    }
    {
      fieldTempData.searchType = tmpData.ySearchEnabled ? FieldSearchType.MINMAX : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.ySearchName;
      fieldTempData.id += 1;
      fieldTempData.position += 1;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.DIMENSION_Y);
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      yItem = new ProductSheetField(fieldTempData);
    }
    {
      fieldTempData.searchType = tmpData.zSearchEnabled ? FieldSearchType.MINMAX : FieldSearchType.DISABLED;
      fieldTempData.searchName = tmpData.zSearchName;
      fieldTempData.id += 1;
      fieldTempData.position += 1;
      fieldTempData.predefinedSearchField = Optional.of(SearchField.DIMENSION_Z);
      isSearchEnabled |= fieldTempData.searchType.isEnabled();
      zItem = new ProductSheetField(fieldTempData);
    }
    genericItems = tmpData.genericItems;
    // Each generic field adds its own already-set search type; an empty list leaves the flag as
    // the predefined fields left it.
    for (ProductSheetField field : genericItems) {
      isSearchEnabled |= field.searchType().isEnabled();
    }

    this.isSearchEnabled = isSearchEnabled;
  }

  /**
   * Whether at least one of the fields has a search enabled.
   */
  public final boolean isSearchEnabled() {
    return isSearchEnabled;
  }

  /**
   * Temp data for {@link CatalogSearchConfiguration}.
   */
  public final static class CatalogSearchConfigurationTemp {
    public boolean nameSearchEnabled, referenceSearchEnabled, collectionSearchEnabled, providerSearchEnabled,
        xSearchEnabled, ySearchEnabled, zSearchEnabled;

    public Optional<String> nameSearchName, referenceSearchName, collectionSearchName, providerSearchName;

    public Optional<String> xSearchName, ySearchName, zSearchName;

    public List<ProductSheetField> genericItems;

    @SuppressWarnings("UnusedDeclaration")
    public CatalogSearchConfigurationTemp() {
      // Starts with an empty list, so the constructor's loop over generic items runs zero times
      // when none are added.
      genericItems = Lists.newArrayList();
    }

    @SuppressWarnings("UnusedDeclaration")
    public final void initAsEmpty() {
      // One absent Optional is shared by all seven labels. The boolean flags keep their default
      // false, so a holder set up only this way yields every predefined field DISABLED.
      Optional<String> optionalString = Optional.absent();
      nameSearchName = referenceSearchName = collectionSearchName = providerSearchName = xSearchName = ySearchName =
          zSearchName = optionalString;
    }
  }
}
