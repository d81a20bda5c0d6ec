/*
 * Ties a price variable to its application under an id. Equality and hashing use only the id, so
 * two configurations with the same id are equal even if their variable or application differ. The
 * class defines no ordering.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.prices.Application;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public class PriceConfiguration implements Serializable {
  private final long id;
  private final Variable variable;
  private final Application application;

  public PriceConfiguration(
      final long _id, final Variable variable, final Application application) {
    this.id = _id;
    this.variable = variable;
    this.application = application;
  }

  public long id() {
    return this.id;
  }

  public Variable variable() {
    return this.variable;
  }

  public Application application() {
    return this.application;
  }

  @Override
  public boolean equals(final Object o) {
    final boolean result;
    if (o == null || o.getClass() != PriceConfiguration.class) {
      result = false;
    } else {
      final PriceConfiguration other = (PriceConfiguration) o;
      result = this.id == other.id;
    }
    return result;
  }

  /**
   * The hash derives from the id alone, which keeps it consistent with equals.
   */
  @Override
  public int hashCode() {
    final int hashCode = 0;
    return ObjectUtils.hash(hashCode, this.id);
  }
}
