/*
 * Describes an option with an id and an optional price, ecotax and reference, each of which may be
 * absent so that the caller's default applies instead. Equality, hashing and ordering all rest on
 * the id only.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class Option implements Serializable, Comparable<Option> {

  private final long id;
  private final Optional<BigDecimal> price;
  private final Optional<BigDecimal> ecotax;
  private final Optional<String> reference;

  public Option(
      final long id,
      final Optional<BigDecimal> price,
      final Optional<BigDecimal> ecotax,
      final Optional<String> reference) {
    this.id = id;

    this.price = price;
    this.ecotax = ecotax;
    this.reference = reference;
  }

  /**
   * Returns this option's own price when present, otherwise the given default, which may itself be
   * absent.
   */
  public Optional<BigDecimal> price(final Optional<BigDecimal> defaultPrice) {
    return this.price.or(defaultPrice);
  }

  public Optional<BigDecimal> ecotax(final Optional<BigDecimal> defaultEcotax) {
    return this.ecotax.or(defaultEcotax);
  }

  /**
   * Guava's or with a plain value rejects a null default, so defaultReference must not be null.
   */
  public String reference(final String defaultReference) {
    return this.reference.or(defaultReference);
  }

  @Override
  public boolean equals(final Object o) {
    final boolean result;
    if (o == null || o.getClass() != Option.class) {
      result = false;
    } else {
      final Option other = (Option) o;
      result = this.id == other.id;
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int hashCode = 0;
    return ObjectUtils.hash(hashCode, this.id);
  }

  @Override
  public int compareTo(final Option o) {
    return ObjectUtils.compare(this.id, o.id);
  }
}
