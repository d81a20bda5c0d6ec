package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.Optionable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A class that for a given optionable will fetch the option in the database, using its reference and categories. The aim is to load all
 * different optionables in a single database request.
 */
public final class OptionableLinker extends DataLayer {
  public OptionableLinker(final DataLayerFactory dataLayerFactory) {
    super(dataLayerFactory);
  }

  /**
   * Link options to given optionables, using their reference and category if any.
   *
   * @param type        Type of optionables to be linked with options.
   * @param optionables All optionables that need an option to be linked with.
   */
  public final void linkReferences(final OptionableType type, final Collection<? extends Optionable> optionables) {
    // Several optionables can share a reference or a category string, so each key maps to a list
    // and the query gets each key once.
    final Map<String, List<Optionable>> referencesMap = Maps.newHashMapWithExpectedSize(optionables.size());
    final Map<String, List<Optionable>> categoriesMap = Maps.newHashMapWithExpectedSize(optionables.size());

    Optional<String> categories;
    String reference;
    List<Optionable> fetched;
    for (final Optionable optionable : optionables) {
      reference = optionable.reference();
      fetched = referencesMap.get(reference);
      if (fetched == null) {
        fetched = Lists.newArrayListWithCapacity(1);
        referencesMap.put(reference, fetched);
      }
      fetched.add(optionable);

      // Optionables without categories are indexed by reference only.
      categories = optionable.categoriesAsString();
      if (!categories.isPresent()) {
        continue;
      }

      fetched = categoriesMap.get(categories.get());
      if (fetched == null) {
        fetched = Lists.newArrayListWithCapacity(1);
        categoriesMap.put(categories.get(), fetched);
      }
      fetched.add(optionable);
    }

    // A single query covers every distinct reference and category string for the given type.
    final PropertyCache links =
        this.factory.dataSource.database().textSearches().selectItems(type, referencesMap.keySet(), categoriesMap.keySet());

    try {
      List<Optionable> fetchedByRef;
      Optional<Long> optionId;
      String optionReference;
      String optionCategories;
      String furniture;
      while (links.refresh()) {
        // The id stays an Optional and is handed unchanged to setOptionItemId.
        optionId = links.findLong(0);
        optionReference = links.getNullableString(1);
        optionCategories = links.getNullableString(2);
        furniture = links.getNullableString(3);
        fetchedByRef = null;

        // A row can match by reference, by categories or by both; the reference lookup comes
        // first.
        if (optionReference != null) {
          fetchedByRef = referencesMap.get(optionReference);
        }

        if (optionCategories != null) {
          if (fetchedByRef == null) {
            fetchedByRef = categoriesMap.get(optionCategories);
          } else if (categoriesMap.containsKey(optionCategories)) {
            fetchedByRef = Lists.newArrayList(fetchedByRef);
            fetchedByRef.addAll(categoriesMap.get(optionCategories));
          }
        }

        // Rows matching neither a requested reference nor a requested category are ignored.
        if (fetchedByRef == null) {
          continue;
        }

        for (final Optionable optionable : fetchedByRef) {
          // A link restricted to a furniture only applies to optionables of that furniture
          if (furniture != null && !furniture.equals(optionable.linkedFurniture().rawReference())) {
            continue;
          }

          // Each later matching row overwrites the id, so the last row that matches an optionable
          // wins.
          optionable.setOptionItemId(optionId);
        }
      }
    } finally {
      links.load();
    }
  }


  /**
   * Type of optionables that may be supported.
   */
  public enum OptionableType {
    ACCESSORY("accessory"), FURNITURE("furniture"), SHADE("shade");
    private final String dbValue;

    OptionableType(final String dbValue) {
      this.dbValue = dbValue;
    }

    public final String dbValue() {
      return this.dbValue;
    }
  }
}
