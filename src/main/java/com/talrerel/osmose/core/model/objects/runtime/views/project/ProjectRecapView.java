/*
 * Builds the recap of one configuration inside a project. The constructor turns the
 * configuration's furniture, visible shades and visible accessories into a sorted list of view
 * items, and folds each new part into an earlier one of the same type when that part reports it
 * can be merged. Each recap also carries a quantity and a position in its project. The quantity
 * scales the configuration's total price and ecotax. RecapViewsByProject assigns the position, and
 * mainPhoto reads it. Equality, hashing and ordering depend on quantity, project, position and
 * configuration, and never on id or items.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.project;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectRecapView implements Serializable, Comparable<ProjectRecapView> {
  /**
   * Stays -1 until setId is called, and takes no part in equals, hashCode or compareTo.
   */
  private long id = -1;
  /**
   * ALONE until RecapViewsByProject reassigns it; mainPhoto only uses the project photo while the
   * value is ALONE.
   */
  private ProjectRecapItemPosition projectPosition = ProjectRecapItemPosition.ALONE;
  private final Configuration configuration;
  private final Project project;
  /**
   * Multiplier for totalPrice and totalEcotax; it is also compared in equals and compareTo, so
   * changing it changes the order of sorted recaps.
   */
  private int quantity = 1;
  private final List<_ConfigurationViewItem> items;

  public ProjectRecapView(final Configuration iConfiguration, final Project project) {
    this.configuration = iConfiguration;
    this.project = project;

    // The sizing is only an initial capacity; the list grows as needed.
    this.items = new ArrayList<>(iConfiguration.accessories().size() + 2);
    boolean hasFurniture = iConfiguration.hasFurniture();
    // Without furniture, nothing is added, so the recap has an empty item list even when shades or
    // accessories exist.
    if (hasFurniture) {
      items.add(new ConfigurationViewFurniture(configuration));
      // Both the shade section and the accessory section need a structure; if it is null, only the
      // furniture item is listed.
      if (iConfiguration.structure() != null) {
        if (!iConfiguration.shades().isEmpty()) {
          final List<Shade> visibleShades = Lists.newArrayList();
          for (final Shade iShade : iConfiguration.shades().values()) {
            if (iShade.isUserVisible()) {
              // part is visible

              visibleShades.add(iShade);
              // A parent id of -1 means the shade hangs directly on the structure, so the
              // structure's opacity and rotation styles apply instead of an accessory's.
              long parentLocationId = iShade.relationship().location().parentId;
              Optional<Accessory> accessoryOptional =
                  iConfiguration.accessoryForInstanceId(parentLocationId);
              InstanceState instanceRecorder = new InstanceState();
              ShadeOpacityStyle opacityStyle;
              ShadeRotationStyle rotationStyle;

              // Style choice, in order: structure styles for -1, then the parent accessory's
              // styles, then DEACTIVATED when the parent id matches no accessory.
              if (parentLocationId == -1) {
                opacityStyle = iConfiguration.structure().shadeOpacityStyle();
                rotationStyle = iConfiguration.structure().shadeRotationStyle();
              } else {
                if (accessoryOptional.isPresent()) {
                  Accessory accessory = accessoryOptional.get();
                  opacityStyle = accessory.shadeOpacityStyle();
                  rotationStyle = accessory.shadeRotationStyle();
                } else {
                  opacityStyle = ShadeOpacityStyle.DEACTIVATED;
                  rotationStyle = ShadeRotationStyle.DEACTIVATED;
                }
              }

              // The parent location's stored state is replayed into a fresh InstanceState with the
              // chosen styles, and that recorder is handed to the part, so the configuration's own
              // state object is not passed to it.
              InstanceState instanceState =
                  iConfiguration.instanceState(parentLocationId);
              instanceRecorder.loadUserModifications(
                  instanceState, opacityStyle, rotationStyle);

              // Then the part itself
              final ConfigurationViewPart newPart =
                  new ConfigurationViewPart(
                      iShade,
                      iConfiguration,
                      Optional.of(instanceRecorder),
                      accessoryOptional);
              boolean increment = true;
              // Scans all items added so far and compares only SHADE items; the first one that
              // accepts the new part absorbs its count, and the scan stops there.
              for (final _ConfigurationViewItem iPart : items) {
                if (iPart.getType() == ProjectRecapDetailType.SHADE) {
                  // The cast assumes every SHADE-typed item in the list is a
                  // ConfigurationViewPart.
                  if (((ConfigurationViewPart) iPart).canBeMergedWith(newPart)) {
                    ((ConfigurationViewPart) iPart).addCount(newPart, accessoryOptional);
                    increment = false;
                    break;
                  }
                }
              }
              // A part that merged nowhere is added as a new line.
              if (increment) {
                items.add(newPart);
              }
            }
          }
          // The header gets every visible shade, including those merged into one line; it is
          // appended after the parts, and the final sort sets its display place.
          if (!visibleShades.isEmpty()) {
            items.add(new ConfigurationViewShadeHeader(iConfiguration, visibleShades));
          }
        }

        if (!iConfiguration.accessories().isEmpty()) {
          // This flag becomes true exactly when visibleAccessories gets its first entry, so the
          // header appears only if at least one accessory is visible.
          boolean addAccessoryHeader = false;
          final List<Accessory> visibleAccessories = Lists.newArrayList();
          for (final Accessory iAccessory : iConfiguration.accessories().values()) {
            if (iAccessory.isUserVisible()) {
              // Part is visible
              addAccessoryHeader = true;

              visibleAccessories.add(iAccessory);
              // Then the part itself
              long parentLocationId = iAccessory.relationship().location().parentId;
              // Accessories are matched against their parent accessory only; unlike shades, they
              // get no instance state or styles.
              final Optional<Accessory> parentAccessory =
                  iConfiguration.accessoryForInstanceId(parentLocationId);
              final ConfigurationViewPart newPart =
                  new ConfigurationViewPart(iAccessory, iConfiguration, parentAccessory);
              boolean increment = true;
              // Same merge scan as for shades, restricted to ACCESSORY items.
              for (final _ConfigurationViewItem iPart : items) {
                if (iPart.getType() == ProjectRecapDetailType.ACCESSORY) {
                  if (((ConfigurationViewPart) iPart).canBeMergedWith(newPart)) {
                    increment = false;
                    ((ConfigurationViewPart) iPart).addCount(newPart, parentAccessory);
                    break;
                  }
                }
              }
              if (increment) {
                items.add(newPart);
              }
            }
          }

          if (addAccessoryHeader) {
            items.add(new ConfigurationViewAccessoryHeader(iConfiguration, visibleAccessories));
          }
        }
      }
    }
    // Sorting by the items' natural order makes display order independent of the order in which
    // items and headers were added above.
    Collections.sort(items);
  }

  public long getId() {
    return this.id;
  }

  public void setId(long i) {
    this.id = i;
  }

  public ProjectRecapItemPosition projectPosition() {
    return projectPosition;
  }

  public void setProjectPosition(ProjectRecapItemPosition projectPosition) {
    this.projectPosition = projectPosition;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public Project project() {
    return this.project;
  }

  public List<_ConfigurationViewItem> getItems() {
    return items;
  }

  /**
   * Kinds of recap lines; the merge loops in the constructor compare only SHADE and ACCESSORY
   * items.
   */
  public enum ProjectRecapDetailType {
    FURNITURE,
    SHADE_HEADER,
    SHADE,
    ACCESSORY_HEADER,
    ACCESSORY
  }

  public int getQuantity() {
    return quantity;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  /**
   * The configuration total times the quantity, for example 19.90 with quantity 3 gives 59.70;
   * quantity 0 gives zero.
   */
  public final BigDecimal totalPrice() {
    BigDecimal price = configuration.prices().total();
    price = price.multiply(BigDecimal.valueOf(quantity));
    return price;
  }

  public final BigDecimal totalEcotax() {
    return configuration.prices().totalEcotax().multiply(BigDecimal.valueOf(quantity));
  }

  /**
   * Only a standalone recap uses the project photo. Otherwise, or if the project has none, the
   * furniture's main photo is used, and the result is absent when there is no furniture.
   */
  public Optional<String> mainPhoto() {
    Optional<String> iImage = Optional.absent();
    // Photo exclusive au recap d'un produit seul, hors projet.
    if (projectPosition == ProjectRecapItemPosition.ALONE) {
      iImage = project.mainPhoto();
    }
    // Si la photo hors project ne va pas, celle de la config.
    return iImage.isPresent()
        ? iImage
        : configuration.hasFurniture() ? configuration.furniture().mainPhoto() : iImage;
  }

  @Override
  public boolean equals(final Object o) {
    // The exact class check means a subclass instance is never equal to a ProjectRecapView.
    if (o == null || o.getClass() != ProjectRecapView.class) {
      return false;
    }
    final ProjectRecapView that = (ProjectRecapView) o;
    return (ObjectUtils.equal(this.quantity, that.quantity))
        && ObjectUtils.equal(this.project, that.project)
        && projectPosition == that.projectPosition
        && ObjectUtils.equal(this.configuration, that.configuration);
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = ObjectUtils.hash(result, this.quantity);
    result = ObjectUtils.hash(result, this.project);
    result = ObjectUtils.hash(result, projectPosition);
    result = ObjectUtils.hash(result, this.configuration);
    return result;
  }

  @Override
  public int compareTo(final ProjectRecapView that) {
    // Order of keys: project, then configuration, then quantity, then position.
    int result = ObjectUtils.compare(this.project, that.project);
    if (result == 0) result = ObjectUtils.compare(this.configuration, that.configuration);
    if (result == 0) {
      // An explicit three-way comparison gives -1, 0 or 1 with no subtraction, so extreme
      // quantities cannot overflow.
      if (this.quantity < that.quantity) {
        result = -1;
      } else if (this.quantity == that.quantity) {
        result = 0;
      } else {
        result = 1;
      }
    }
    if (result == 0) result = ObjectUtils.compare(projectPosition, that.projectPosition);
    return result;
  }

  public enum ProjectRecapItemPosition {
    /** Le recap d'un produit seul, hors projet */
    ALONE,
    /** Le dernier recap du project */
    BOTTOM,
    /** Tous les recaps situés au milieu du projet */
    MIDDLE
  }
}
