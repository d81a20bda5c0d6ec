/*
 * A catalog category node that holds display data, a parent link, a set of child categories and an
 * optional photo, copied field by field from a CategoryTempData holder. Child categories are added
 * after construction through addCategoryChildren, and the photo through setPhoto. Apart from
 * these, the only changing state is a lazily cached sorting order. equals and hashCode rest on the
 * id alone. compareTo orders categories with different ids by the catalog's category sorting and
 * the parent's children sorting, and falls back to the id comparison on a tie.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

/**
 * Category of furnitures and captures.
 */
public class Category implements PhotoableSingle, ItemSorting.Sortable, Serializable, Comparable<Category> {
  public static final long CATEGORY_ROOT_ID = -1L;
  private final String name;
  private final long id;
  private final long parentId;
  private final boolean hasFurnitures;
  private final boolean hasCaptures;
  private final boolean isMainCategory;
  /**
   * Filled on the first sortingOrder call from the catalog's category sorting. If the catalog
   * gives null, it stays null and the lookup is repeated on every call.
   */
  private SortingOrder cachedSorting;
  private final Catalog catalog;
  private final Optional<Category> parent;
  private final long position;
  private final String shortName;
  private final String subtitle;
  private final PhotoStyle photoStyle;
  private final boolean isParametricEntryPoint;
  private final SortingOrder childrenSorting;

  private Optional<Photo> photo = Optional.absent();
  /**
   * A hash set built on the id-only equals, so adding a category whose id is already present keeps
   * the earlier instance and drops the new one.
   */
  private final Set<Category> categoryChildren = Sets.newHashSet();

  /**
   * Temp data holder for {@link Category}.
   */
  public static class CategoryTempData {
    public String name;
    public long id;
    public long parentId;
    public boolean hasFurnitures, hasCaptures, isMainCategory;
    public Catalog catalog;
    public Optional<Category> parent;
    public long position;
    public String shortName;
    public String subtitle;
    public PhotoStyle photoStyle;
    public boolean isParametricEntryPoint;
    public SortingOrder childrenSorting;
  }

  /**
   * Constructor.
   *
   * @param categoryTempData Temp data holder.
   */
  public Category(CategoryTempData categoryTempData) {
    name = categoryTempData.name;
    id = categoryTempData.id;
    parentId = categoryTempData.parentId;
    hasFurnitures = categoryTempData.hasFurnitures;
    hasCaptures = categoryTempData.hasCaptures;
    isMainCategory = categoryTempData.isMainCategory;
    catalog = categoryTempData.catalog;
    parent = categoryTempData.parent;
    position = categoryTempData.position;
    shortName = categoryTempData.shortName;
    subtitle = categoryTempData.subtitle;
    photoStyle = categoryTempData.photoStyle;
    isParametricEntryPoint = categoryTempData.isParametricEntryPoint;
    childrenSorting = categoryTempData.childrenSorting;
  }

  @Override
  public Optional<Photo> photo() {
    return photo;
  }

  @Override
  public void setPhoto(Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_CATEGORY, id());
  }

  public Set<Category> categoryChildren() {
    return categoryChildren;
  }

  public void addCategoryChildren(Collection<Category> collection) {
    // Adds to the existing children rather than replacing them, so repeated calls accumulate.
    categoryChildren.addAll(collection);
  }

  public Optional<Category> parent() {
    return parent;
  }

  public PhotoStyle getPhotoStyle() {
    return photoStyle;
  }

  /**
   * Looks only at the two flags for furnitures and captures held directly; child categories in
   * categoryChildren do not count.
   */
  public boolean hasChildItems() {
    return hasFurnitures || hasCaptures;
  }

  public boolean hasFurnitures() {
    return hasFurnitures;
  }

  public boolean hasCaptures() {
    return hasCaptures;
  }

  public long getParentId() {
    return parentId;
  }

  public long id() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isMainCategory() {
    return isMainCategory;
  }

  public boolean isParametricEntryPoint() {
    return isParametricEntryPoint;
  }

  /**
   * An enum value indicating how the children of this category should be sorted.
   */
  public SortingOrder childrenSorting() {
    return childrenSorting;
  }

  public Catalog catalog() {
    return catalog;
  }

  private SortingOrder sortingOrder() {
    if (cachedSorting == null) {
      // Dereferences catalog on first use, so a category compared with no catalog set fails here.
      cachedSorting = catalog.sorting().categories;
    }
    // Falls back to name ascending when the catalog defines no category sorting.
    return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
  }

  @Override public boolean equals(Object object) {
    // Uses an exact class check, so a subclass instance never equals a Category, even with the
    // same id.
    return object != null && object.getClass() == Category.class && ((Category) object).id() == id();
  }

  @Override public int hashCode() {
    // Hashes the id only, matching equals.
    return ObjectUtils.hash(0, Long.valueOf(id));
  }

  @Override public int compareTo(Category o) {
    // Equal ids return 0 straight away, which keeps compareTo consistent with equals. Only
    // different ids go through the sorting rules.
    int result = ObjectUtils.compare(id, o.id);
    if (result != 0) {
      int sortingResult;
      // Categories with different parents are ordered by their parents first. Under the same
      // parent, the catalog order combined with the parent's children sorting decides.
      if (parent.isPresent()) {
        sortingResult = ObjectUtils.compareOptionals(parent, o.parent);
        if (sortingResult == 0) {
          sortingResult = ItemSorting.compare(this, o, sortingOrder(), parent.get().childrenSorting());
        }
      } else {
        // A category with no parent is ordered by the catalog's category sorting alone.
        sortingResult = ItemSorting.compare(this, o, sortingOrder());
      }
      if (sortingResult != 0) {
        return sortingResult;
      }
    }
    // When the sorting ties, for example two names that are equal under NAME_ASC, the id
    // comparison decides, so distinct categories never compare as 0.
    return result;
  }

  public long getPosition() {
    return position;
  }

  public String getShortName() {
    return shortName;
  }

  public String getSubtitle() {
    return subtitle;
  }

  // <editor-fold desc="Sortable">
  @Override
  public long sortingPosition() {
    return position;
  }

  @Override
  public String sortingFamily() {
    // Returns a blank family and a zero price, so family and price sortings tie for all categories
    // and leave the decision to the id fallback in compareTo.
    return "";
  }

  @Override
  public String sortingName() {
    return name;
  }

  @Override
  public BigDecimal sortingPrice() {
    return BigDecimal.ZERO;
  }
  // </editor-fold>
}
