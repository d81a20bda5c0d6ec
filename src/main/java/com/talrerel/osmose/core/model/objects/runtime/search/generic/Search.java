/*
 * Keeps the set of all fields of a search, plus two subsets of the activated ones, split by
 * whether a field has a predefined constant. Fields enter through add or addAll. saveValue parses
 * raw strings into a field's value slots, then moves the field into or out of the activated
 * subsets to match. reset clears every field's values and empties all three sets. stateHashCode
 * folds the fields' value hashes in sorted order.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Search<FIELD extends Field> implements Serializable {

  /**
   * A field sits in at most one of these, chosen by whether it has a predefined constant.
   */
  private final Set<FIELD> activatedGenericFields = Sets.newHashSet();
  private final Set<FIELD> activatedPredefinedFields = Sets.newHashSet();
  /**
   * Field.equals ignores values, so a field can be changed in place without breaking its place in
   * these hash sets.
   */
  private final HashSet<FIELD> allFields = Sets.newHashSet();

  public final HashSet<FIELD> allFields() {
    return this.allFields;
  }

  public final Set<FIELD> activatedGenericFields() {
    return this.activatedGenericFields;
  }

  public final Set<FIELD> activatedPredefinedFields() {
    return this.activatedPredefinedFields;
  }

  public final void addAll(final Collection<? extends FIELD> collection) {
    for (final FIELD field : collection) {
      this.add(field);
    }
  }

  public final void add(final FIELD field) {
    this.allFields.add(field);
    // Only fields that are already activated join a subset; an inactive field is kept in allFields
    // alone.
    if (field.isSearchActivated()) {
      if (field.predefined.isPresent()) {
        this.activatedPredefinedFields.add(field);
      } else {
        this.activatedGenericFields.add(field);
      }
    }
  }

  /**
   * CONTAINS needs exactly one string and MINMAX two (min, max). An empty string clears that slot,
   * and a non-numeric string for a numeric field throws NumberFormatException from BigDecimal.
   */
  public final void saveValue(final FIELD field, final String... values) {
    switch (field.searchType) {
      case CONTAINS:
        {
          if (values.length != 1) throw new IllegalArgumentException(
            "Expected 1 value, found " + values.length + " for " + field.searchType
          );
          // A type other than NUMERIC or TEXT stores nothing here, and the isSearchActivated call
          // below then throws.
          switch (field.type) {
            case NUMERIC:
              field.numericMainValue = optNumber(values[0]);
              break;
            case TEXT:
              field.textMainValue = optString(values[0]);
              break;
          }
          break;
        }
      case MINMAX:
        {
          if (values.length != 2) throw new IllegalArgumentException(
            "Expected 2 value, found " + values.length + " for " + field.searchType
          );
          switch (field.type) {
            case NUMERIC:
              field.numericMinValue = optNumber(values[0]);
              field.numericMaxValue = optNumber(values[1]);
              break;
            case TEXT:
              field.textMinValue = optString(values[0]);
              field.textMaxValue = optString(values[1]);
              break;
          }

          break;
        }
      case DISABLED:
        throw new IllegalArgumentException("Cannot save value of disabled field !");
      default:
        throw new IllegalArgumentException(
          "Unsupported search type : " + field.searchType
        );
    }
    // Going back through add also puts the field in allFields. Clearing every value, e.g. saving
    // "" and "" for MINMAX, removes it from both subsets but keeps it in allFields.
    if (field.isSearchActivated()) {
      this.add(field);
    } else {
      this.activatedGenericFields.remove(field);
      this.activatedPredefinedFields.remove(field);
    }
  }

  private Optional<String> optString(final String value) {
    return value.isEmpty() ? Optional.absent() : Optional.of(value);
  }

  private Optional<BigDecimal> optNumber(final String value) {
    return value.isEmpty() ? Optional.absent() : Optional.of(new BigDecimal(value));
  }

  public final boolean isActivated() {
    return (
      !this.activatedGenericFields.isEmpty() || !this.activatedPredefinedFields.isEmpty()
    );
  }

  /**
   * Field values are cleared before allFields is emptied, since the loop reaches the fields
   * through it.
   */
  public final void reset() {
    this.activatedGenericFields.clear();
    this.activatedPredefinedFields.clear();

    for (final FIELD field : this.allFields) {
      field.reset();
    }

    this.allFields.clear();
  }

  public final int stateHashCode() {
    // Sorting with the fields' compareTo makes the result independent of HashSet iteration order.
    final List list = Lists.newArrayList(this.allFields);
    Collections.sort(list);
    int hash = 0;
    for (final Field field : (List<Field>) list) {
      hash = ObjectUtils.hash(hash, field.stateHashCode());
    }
    return hash;
  }
}
