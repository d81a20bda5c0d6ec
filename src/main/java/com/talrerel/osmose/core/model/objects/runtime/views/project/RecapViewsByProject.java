/*
 * Collects the recap views of one project, sorts them, and sets each view's position. When the
 * project has more than one configuration, the last sorted view becomes BOTTOM and the rest become
 * MIDDLE; otherwise every view is ALONE. It also sums quantities and prices for display. The
 * constructor sorts the caller's list in place. Equality, hashing and ordering depend only on the
 * project.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.project;

import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Permet l'affichage des infos relatives à un projet. */
public class RecapViewsByProject implements Serializable, Comparable<RecapViewsByProject> {

  /**
   * Filled once by the constructor, in sorted order.
   */
  private final List<ProjectRecapView> items = new ArrayList<>();
  private final Project project;

  public RecapViewsByProject(final Project project, List<ProjectRecapView> allRecapViews) {
    this.project = project;
    // Copied after sorting, so items keeps the order the positions below follow.
    Collections.sort(allRecapViews);
    items.addAll(allRecapViews);
    int nbConfigsInProject = allRecapViews.size();
    for (int i = 0; i < nbConfigsInProject; i++) {
      ProjectRecapView currentRecapView = allRecapViews.get(i);
      // This tests the project's configuration count, not the list size. A project with two
      // configurations but one view makes that view BOTTOM; with three views the positions are
      // MIDDLE, MIDDLE, BOTTOM.
      if (hasMultipleItems()) {
        if (i == nbConfigsInProject - 1) {
          currentRecapView.setProjectPosition(ProjectRecapView.ProjectRecapItemPosition.BOTTOM);
        } else {
          currentRecapView.setProjectPosition(ProjectRecapView.ProjectRecapItemPosition.MIDDLE);
        }
      } else {
        currentRecapView.setProjectPosition(ProjectRecapView.ProjectRecapItemPosition.ALONE);
      }
    }
  }

  public final Project project() {
    return this.project;
  }

  /** @return Si le projet contient plus de 1 produit. */
  public final boolean hasMultipleItems() {
    return project.allConfigurations().size() > 1;
  }

  /**
   * Sums quantities, not views: two views with quantities 2 and 3 give 5, and an empty list gives
   * 0.
   */
  public final int productCount() {
    int result = 0;
    for (final ProjectRecapView item : items) {
      result += item.getQuantity();
    }
    return result;
  }

  public final String productsPriceAsString() {
    BigDecimal price = BigDecimal.ZERO;
    Catalog catalog = null;
    for (final ProjectRecapView iViewItem : items) {
      price = price.add(iViewItem.totalPrice());
      // Keeps the catalog of the first view whose configuration has furniture; later views never
      // replace it.
      catalog =
          (catalog == null && iViewItem.getConfiguration().hasFurniture())
              ? iViewItem.getConfiguration().furniture().catalog()
              : catalog;
    }
    // Falls back to the main catalog when no view has furniture, which includes an empty list
    // formatted as zero.
    catalog = catalog == null ? Model.controller().mainCatalog() : catalog;
    return Model.instance().priceAsStringWithMoneySymbol(catalog, price);
  }

  public final List<ProjectRecapView> items() {
    return items;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != RecapViewsByProject.class) {
      return false;
    }
    RecapViewsByProject that = (RecapViewsByProject) o;
    return ObjectUtils.equal(this.project, that.project);
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = ObjectUtils.hash(result, this.project);
    return result;
  }

  @Override
  public int compareTo(RecapViewsByProject that) {
    return ObjectUtils.compare(this.project, that.project);
  }
}
