/*
 * Stores sender form values in a two-level map, grouped first by the category each field carries
 * and then by the field itself. Saving null removes a value, after which valueOf returns absent
 * for it.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.cart.SenderFormCategory;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;

import java.io.Serializable;
import java.util.Map;

/** Store the sender form informations fill by the user. */
public class SenderFormResult implements Serializable {

  private final Map<SenderFormCategory, Map<SenderFormField, String>> results =
      Maps.newHashMap();

  /** Save the form value. */
  public final void save(SenderFormField param, String value) {

    // The category map is created even when value is null, which leaves an empty inner map behind.
    Map<SenderFormField, String> mapForParam = results.get(param.category);
    if (mapForParam == null) {
      mapForParam = Maps.newHashMap();
      results.put(param.category, mapForParam);
    }

    if (value == null) {
      mapForParam.remove(param);
    } else {
      mapForParam.put(param, value);
    }
  }

  /** @return the saved value of the given parameter. */
  public final Optional<String> valueOf(SenderFormField param) {
    final Map<SenderFormField, String> mapForParam = results.get(param.category);
    // A missing category or field gives absent.
    return mapForParam != null ? Optional.fromNullable(mapForParam.get(param)) : Optional.<String>absent();
  }
}
