/*
 * Describes one variant of a furniture item, with its catalog, reference, name, position and
 * default flag, and plugs it into the catalog's configurable sorting. Equality and hashing use
 * only the id, and compareTo returns zero only for equal ids. Variants with different ids are
 * ordered by ItemSorting under the catalog's furniture-variant sorting, and by id when that
 * sorting sees no difference.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class FurnitureVariant implements ItemSorting.Sortable, Serializable, Comparable<FurnitureVariant> {
  private final long id;
  /**
   * Read only when two variants with different ids are compared, because its sorting settings
   * drive that order.
   */
  private final Catalog catalog;
  private final String name;
  private final String reference;
  private final long position;
  private final boolean isDefault;

  public FurnitureVariant(
      final long pId,
      final Catalog catalog,
      final String reference,
      final String name,
      final long pPosition,
      final boolean pIsDefault) {
    this.id = pId;
    this.catalog = catalog;
    this.name = name;
    this.reference = reference;
    this.position = pPosition;
    this.isDefault = pIsDefault;
  }

  public long id() {
    return this.id;
  }

  public String name() {
    return this.name;
  }

  public String reference() {
    return this.reference;
  }

  public boolean isDefault() {
    return this.isDefault;
  }

  @Override
  public boolean equals(final Object o) {
    final boolean result;
    if (o == null || o.getClass() != FurnitureVariant.class) {
      result = false;
    } else {
      final FurnitureVariant rhs = (FurnitureVariant) o;
      result = ObjectUtils.equal(this.id, rhs.id);
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int result = 0;
    return ObjectUtils.hash(result, this.id);
  }

  @Override
  public int compareTo(final FurnitureVariant rhs) {
    // Same id means equal; otherwise the catalog sorting decides, falling back on the id order
    int result = ObjectUtils.compare(this.id, rhs.id);
    if (result != 0) {
      final int sortingResult = ItemSorting.compare(this, rhs, this.catalog.sorting().furnitureVariants);
      if (sortingResult != 0) {
        return sortingResult;
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public long sortingPosition() {
    return this.position;
  }

  /**
   * Variants carry no family and no price, so every variant gives the sorting the same empty
   * family and a zero price.
   */
  @Override
  public String sortingFamily() {
    return "";
  }

  @Override
  public String sortingName() {
    return this.name;
  }

  @Override
  public BigDecimal sortingPrice() {
    return BigDecimal.ZERO;
  }
}
