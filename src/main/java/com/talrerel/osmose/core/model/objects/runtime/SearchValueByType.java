package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * Contains search fields filled by the user.
 * 
 * @param <ITEM> Field enum type.
 */
public class SearchValueByType<ITEM extends Enum> {

  private final HashMap<ITEM, String> stringFields = Maps.newHashMap();

  private final HashMap<ITEM, BigDecimal> numberFields = Maps.newHashMap();

  public final void setStringFieldValue(ITEM item, Optional<String> value) {
    // Empty strings are stored as absent, so isSearchActivated only counts non-empty text.
    if (value.isPresent() && !value.get().isEmpty()) {
      stringFields.put(item, value.get());
    } else {
      stringFields.remove(item);
    }
  }

  public final void setNumberFieldValue(ITEM item, Optional<BigDecimal> value) {
    // Any present number counts as filled, including zero.
    if (value.isPresent()) {
      numberFields.put(item, value.get());
    } else {
      numberFields.remove(item);
    }
  }

  public final Optional<String> stringFieldValue(ITEM item) {
    return Optional.fromNullable(stringFields.get(item));
  }

  public final Optional<BigDecimal> numberFieldValue(ITEM item) {
    return Optional.fromNullable(numberFields.get(item));
  }

  /**
   * Returns the live map. Writing through it bypasses the empty-string rule of
   * setStringFieldValue.
   */
  public final HashMap<ITEM, String> stringFields() {
    return stringFields;
  }

  public final HashMap<ITEM, BigDecimal> numberFields() {
    return numberFields;
  }

  /**@return true if at least one field outside the given list is filled.*/
  public final boolean isSearchActivated(List<ITEM> excludedFields) {
    // excludedFields must not be null once any field is set. For example, with only PRICE filled
    // and PRICE excluded, the result is false.
    if (isSearchActivated()) {
      for (ITEM stringField : stringFields.keySet()) {
        if (!excludedFields.contains(stringField)) {
          return true;
        }
      }
      for (ITEM numberField : numberFields.keySet()) {
        if (!excludedFields.contains(numberField)) {
          return true;
        }
      }
    }
    return false;
  }

  /**@return true if at least one field is filled.*/
  public final boolean isSearchActivated() {
    return !stringFields.isEmpty() || !numberFields.isEmpty();
  }

  /**Reset all the fields of this search.*/
  public final void reset() {
    stringFields.clear();
    numberFields.clear();
  }
}
