/*
 * Serves as the base for recap rows built from a configuration. Each item carries a detail type
 * and, at construction, records the catalog and the price-display flag from its configuration.
 * equals and compareTo first compare types and hand over to the subclass hooks only when the types
 * match, which is what lets each subclass cast the argument to its own class. Usage selects the
 * output form that subclass accessors switch on.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public abstract class _ConfigurationViewItem implements Serializable, Comparable<_ConfigurationViewItem> {
  private final ProjectRecapView.ProjectRecapDetailType type;
  protected final Configuration configuration;
  private final Catalog catalog;
  private final boolean displayPrice;

  public _ConfigurationViewItem(ProjectRecapView.ProjectRecapDetailType type, Configuration configuration) {
    this.type = type;
    this.configuration = configuration;
    // The catalog and the price flag are read once here, not on each call.
    this.catalog = configuration.furniture().catalog();
    this.displayPrice = configuration.displayPrice(true);
  }

  /**
   * @return the type
   */
  public ProjectRecapView.ProjectRecapDetailType getType() {
    return type;
  }

  protected Catalog catalog() {
    return catalog;
  }

  public boolean displayPrice() {
    return displayPrice;
  }

  @Override
  public boolean equals(Object object) {
    // instanceof is already false for null, so a null argument returns false.
    if (object != null && object instanceof _ConfigurationViewItem) {
      _ConfigurationViewItem configurationViewObject = (_ConfigurationViewItem) object;
      if (!getType().equals(configurationViewObject.getType())) {
        return false;
      }
      return equalsInternal(configurationViewObject);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes only the type; subclasses fold in their own fields.
    int hash = 0;
    hash = ObjectUtils.hash(hash, type);
    return hash;
  }

  /**
   * Orders by type first, then by the subclass's own ordering.
   */
  @Override
  public int compareTo(_ConfigurationViewItem viewObject) {
    // Items of different types are ordered by the position of their type in the enum declaration.
    if (!getType().equals(viewObject.getType())) {
      return Integer.valueOf(getType().ordinal())
          .compareTo(Integer.valueOf(viewObject.getType().ordinal()));
    }
    return compareToInternal(viewObject);
  }

  protected abstract int compareToInternal(_ConfigurationViewItem viewObject);

  protected abstract boolean equalsInternal(_ConfigurationViewItem viewObject);

  /**
   * Selects the output form: subclasses give EMAIL HTML markup, give CART some formatted text, and
   * mostly give RECAP plain text.
   */
  public enum Usage {
    CART,
    EMAIL,
    RECAP
  }
}
