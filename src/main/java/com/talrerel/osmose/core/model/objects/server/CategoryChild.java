/*
 * Base type for items listed under a Category. It keeps type, id, name, position, catalog and
 * parent, all taken from a CategoryChildTempData holder that subclasses extend. Subclasses supply
 * their ItemSorting entry through sortingOrder and their main photo through mainPhoto, and can
 * narrow equality through equalsInternal. prepareForCopy writes the shared fields back into a
 * holder for building a copy. compareTo returns 0 only for equal id and type; otherwise it sorts
 * by the sorting order and falls back to the type or id result.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * Abstraction of the children of a {@link Category}.
 *
 * @see Category
 */
public abstract class CategoryChild implements ItemSorting.Sortable, Serializable, Comparable<CategoryChild> {
  private final ChildType type;
  private final long id;
  private final String name;
  private final long position;
  private final Catalog catalog;
  private final Optional<Category> parent;

  /**
   * Filled lazily from the subclass's choice of ItemSorting entry. If that choice is null it stays
   * null and is looked up again on each call.
   */
  private SortingOrder cachedSorting;

  /**
   * Temp data for init.
   */
  public abstract static class CategoryChildTempData {
    public long id;
    public String name;
    public long position;
    public Catalog catalog;
    public Optional<Category> parent;

    /**
     * To be overriden if necessary.
     */
    public void initAsEmpty() {
      // Produces a placeholder with id -1, an empty name, position 0, no parent and a catalog
      // built from an empty catalog holder, so sortingOrderInternal has a catalog to read.
      id = -1;
      name = "";
      position = 0;
      parent = Optional.absent();
      Catalog.CatalogTempData catalogTempData = new Catalog.CatalogTempData();
      catalogTempData.initAsEmpty();
      catalog = new Catalog(catalogTempData);
    }
  }

  /**
   * Constructor.
   *
   * @param type Related enum value.
   * @param data Temp data holder.
   */
  protected CategoryChild(ChildType type, CategoryChildTempData data) {
    this.type = type;
    this.id = data.id;
    this.name = data.name;
    this.position = data.position;
    this.catalog = data.catalog;
    this.parent = data.parent;
  }

  public final ChildType type() {
    return type;
  }

  public final long id() {
    return id;
  }

  public final String name() {
    return name;
  }

  public final Catalog catalog() {
    return catalog;
  }

  public final Optional<Category> parent() {
    return parent;
  }

  /**
   * Does the reverse of the constructor for the shared fields. The type is not written here
   * because it is passed to the constructor separately.
   */
  protected void prepareForCopy(CategoryChildTempData data) {
    data.id = id;
    data.name = name;
    data.position = position;
    data.parent = parent;
    data.catalog = catalog;
  }

  private SortingOrder sortingOrderInternal() {
    if (cachedSorting == null) {
      // Asks the subclass which entry of the catalog's sorting applies, and uses name ascending
      // when that entry is null.
      cachedSorting = sortingOrder(catalog.sorting());
    }
    return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
  }

  @Override public final String toString() {
    return name;
  }

  @Override public final boolean equals(Object object) {
    // Requires the same exact class and id, then lets the subclass add conditions through
    // equalsInternal.
    return object != null && object.getClass() == getClass() && ObjectUtils.equal(id, ((CategoryChild) object).id)
        && equalsInternal((CategoryChild) object);
  }

  /**
   * To be override if necessary.
   *
   * @param childChild Another {@link CategoryChild}, if {@link #equals(Object)} has passed.
   *
   * @return Equality of {@code this} and {@code childChild}.
   */
  protected boolean equalsInternal(CategoryChild childChild) {
    return true;
  }

  @Override public final int hashCode() {
    // Combines the type's hash with the id.
    return ObjectUtils.hash(ObjectUtils.hash(0, type), Long.valueOf(id));
  }

  @Override public int compareTo(CategoryChild o) {
    int result = ObjectUtils.compare(id, o.id);
    // Children that share an id but differ in type are separated by type before any sorting
    // applies.
    if (result == 0) {
      result = ObjectUtils.compare(type, o.type);
    }
    if (result != 0) {
      SortingOrder mySorting = sortingOrderInternal();
      SortingOrder itsSorting = o.sortingOrderInternal();
      int fallback;
      // When both the sorting orders and the types differ, there is no common order, so children
      // are grouped by type. Nulling mySorting skips the sorting step below.
      if (!mySorting.equals(itsSorting) && !type.equals(o.type)) {
        fallback = ObjectUtils.compare(type, o.type);
        mySorting = null;
      } else {
        fallback = result;
      }
      if (mySorting != null) {
        if (parent.isPresent()) {
          result = ItemSorting.compare(this, o, mySorting, parent.get().childrenSorting());
        } else {
          result = ItemSorting.compare(this, o, mySorting);
        }
        if (result != 0) {
          return result;
        }
      }
      // A sorting tie, or a skipped sorting step, falls back to the type comparison or to the
      // earlier id/type result.
      result = fallback;
    }
    return result;
  }

  // <editor-fold desc="Sortable">
  @Override
  public long sortingPosition() {
    return position;
  }

  @Override
  public String sortingFamily() {
    return "";
  }

  @Override
  public String sortingName() {
    return name;
  }
  // </editor-fold>

  protected abstract SortingOrder sortingOrder(ItemSorting sorting);

  public abstract Optional<String> mainPhoto();
}
