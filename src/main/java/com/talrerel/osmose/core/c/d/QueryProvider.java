package com.talrerel.osmose.core.c.d;

import com.talrerel.osmose.core.c.d.search.CaptureSearches;
import com.talrerel.osmose.core.c.d.search.CategorySearches;
import com.talrerel.osmose.core.c.d.search.ConfigurationSearches;
import com.talrerel.osmose.core.c.d.search.DocumentSearches;
import com.talrerel.osmose.core.c.d.search.FieldSearches;
import com.talrerel.osmose.core.c.d.search.FileSearches;
import com.talrerel.osmose.core.c.d.search.FileableSearches;
import com.talrerel.osmose.core.c.d.search.FurnitureSearches;
import com.talrerel.osmose.core.c.d.search.IdSearch;
import com.talrerel.osmose.core.c.d.search.LongSearches;
import com.talrerel.osmose.core.c.d.search.ObjectSearches;
import com.talrerel.osmose.core.c.d.search.OptionalIdSearches;
import com.talrerel.osmose.core.c.d.search.PartInstanceSearches;
import com.talrerel.osmose.core.c.d.search.PartSearches;
import com.talrerel.osmose.core.c.d.search.PriceSearches;
import com.talrerel.osmose.core.c.d.search.ProjectSearchFilters;
import com.talrerel.osmose.core.c.d.search.ProjectSearches;
import com.talrerel.osmose.core.c.d.search.SetSearches;
import com.talrerel.osmose.core.c.d.search.ShadeSearches;
import com.talrerel.osmose.core.c.d.search.StatusSearches;
import com.talrerel.osmose.core.c.d.search.TagSearches;
import com.talrerel.osmose.core.c.d.search.TextSearches;
import com.talrerel.osmose.core.c.d.search.UserSearches;

/** Provides query blueprints representing common read access patterns. */
public interface QueryProvider {
  /** Queries related to {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}s. */
  ConfigurationSearches configurationSearches();

  /** Retrieve projects. */
  ProjectSearches projectSearches();

  /** Queries loading only by identifier. */
  IdSearch idSearches();

  /** Queries related to fileables. */
  FileableSearches fileableSearches();

  /** Queries related to categories. */
  CategorySearches categorySearches();

  /** Queries related to files. */
  FileSearches fileSearches();

  /** Queries loading by optional identifier. */
  OptionalIdSearches optionalIdSearches();

  /** Queries related to fields. */
  FieldSearches fieldSearches();

  /** Queries related to projects. */
  ProjectSearchFilters projectSearchFilters();

  /** Queries related to furniture parts. */
  PartSearches partSearches();

  /** Queries related to shades. */
  ShadeSearches shadeSearches();

  /** Queries related to captures. */
  CaptureSearches captureSearches();

  /** Queries related to furnitures. */
  FurnitureSearches furnitureSearches();

  /** Queries related to tags. */
  TagSearches tagSearches();

  /** Queries related to text. */
  TextSearches textSearches();

  /** Queries related to users. */
  UserSearches userSearches();

  /** Queries by object identifier. */
  ObjectSearches objectSearches();

  /** Queries for price calculation. */
  PriceSearches priceSearches();

  /** Queries filtered by an optional set of identifiers. */
  SetSearches setSearches();

  /** Queries by part instances. */
  PartInstanceSearches partInstanceSearches();

  /** Queries by identifier. */
  LongSearches longSearches();

  /** Queries by status. */
  StatusSearches statusSearches();

  /** Queries returning documents. */
  DocumentSearches documentSearches();
}
