package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Modifiable.ModifiableType;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartCompatibility;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartLocation;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartTarget;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.model.objects.runtime.price.EcolixOptionnableManager;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes a local configuration: a furniture with its accessories and shades, optionally with a
 * structure and parametric information.
 */
public class Configuration implements Serializable, Comparable<Configuration> {

  /** Local ID. */
  private long id = -1;

  /** Instance ID. */
  private long instanceId = -1;

  /** Creation date. */
  private Date creation_date = new Date();

  /** Furniture + accessories transformations. */
  private final Placement furnitureTransformations = new Placement(new FloatVector3(), new FloatQuaternion());

  /** Furniture. */
  private Furniture furniture;

  /** Parametric information, optional. */
  private Optional<ParametricInformation> parametricInformation = Optional.absent();

  /** Configuration structure - optional. */
  private Structure structure;

  /** Accessories: part instance -> accessory. */
  private final Map<PartInstance, Accessory> accessories = new ConcurrentHashMap<>();

  /** Accessories : id instance -> accessory */
  private final Map<Long, Accessory> accessoriesByInstanceId = new ConcurrentHashMap<>();

  /** Accessories by parent id. parent id -> list of accessories */
  private final Map<Long, List<Accessory>> accessoriesByParentInstanceId = new ConcurrentHashMap<>();

  /** Shades, by part instance. */
  private final Map<PartInstance, Shade> shades = new ConcurrentHashMap<>();

  /** Shades list by parent instance id. parent instance id -> list of shades */
  private final Map<Long, List<Shade>> shadesByParentInstanceId = new ConcurrentHashMap<>();

  /** Instance states for each part instance id. */
  private final Map<Long, InstanceState> instanceStates = new ConcurrentHashMap<>();

  /** Theme instance Furniture + room. */
  private final ThemeInstance themeInstance = new ThemeInstance(this);

  /** Assembly theme instance. */
  private final AssemblyThemeInstance assemblyThemeInstance = new AssemblyThemeInstance(this);

  /** Price manager for this configuration. */
  private final ConfigurationPrices priceManager = new ConfigurationPrices(this);

  /** Ecolix optionables. */
  private final EcolixOptionnableManager ecolixOptionnableManager = new EcolixOptionnableManager();

  /** Currently active optionables. */
  private final Set<Optionable> currentOptionables = Sets.newHashSet();

  /** Default constructor. */
  public Configuration() {

  }

  /**
   * Constructor with an id and a date.
   *
   * @param id local id.
   * @param creationDate the configuration creation date.
   */
  public Configuration(final long id, final Date creationDate) {
    this.id = id;
    this.creation_date = creationDate;
  }

  /**
   * Furniture and structure are unlinked before being dropped so they no longer refer to this
   * configuration. clearConfig then resets ids, accessories, shades and states.
   */
  public void clearAll() {
    if (furniture != null) {
      furniture.linkTo(null);
    }
    furniture = null;

    if (structure != null) {
      structure.linkTo(null);
    }
    structure = null;

    parametricInformation = Optional.absent();

    themeInstance.reset(true);
    assemblyThemeInstance.reset(true);

    ecolixOptionnableManager.clear();
    currentOptionables.clear();

    clearConfig();
  }

  /** Clear the ids, accessories, shades and instance states. */
  public void clearConfig() {
    // -1 is the same "no id" value the fields start with.
    id = -1;
    instanceId = -1;
    clearAccessories();
    clearShades();
    instanceStates.clear();
  }

  /**
   * Is this configuration holding a room ? Yes => the structure is a room.
   *
   * @return true if kind ROOM.
   */
  public boolean isRoom() {
    return structure != null && structure.isRoom();
  }

  /**
   * Is this configuration a parametric one ? Yes => its structure is a parametric one.
   *
   * @return true if kind PARAMETRIC.
   */
  public boolean isParametric() {
    return structure != null && structure.isParametric();
  }

  /**
   * Is there a furniture in it ?
   *
   * @return true if there is a furniture.
   */
  public boolean hasFurniture() {
    return furniture != null;
  }

  /**
   * Does this configuration hold some parametric information ?
   *
   * @return true if so.
   */
  public boolean hasParametricInformation() {
    return parametricInformation.isPresent();
  }

  /**
   * Does this configuration can be displayed at all ? If we have no furniture to display, or if
   * the furniture is not displayable, then we cannot display it. Yes => there is a furniture to
   * display.
   *
   * @return true if displayable.
   */
  public boolean canBeDisplayed() {
    return hasFurniture() && furniture.isDisplayable();
  }

  /**
   * Is this configuration a configurable one ? Some furnitures have non configurable components,
   * it is then not possible to add an accessory or a shade.
   * <p/>
   * Accessories / shades are configurable if the furniture allows it and one of the components -
   * the structure or an accessory - is accepting an accessory or a shade.
   *
   * @return true if configurable.
   */
  public final boolean isConfigurable() {
    // Requires a furniture; a null furniture throws here. MULTIPLE_ACCESSORIES is always
    // configurable, whatever the structure or accessories offer.
    if (furniture.accessoryConfig().equals(AccessoryConfig.MULTIPLE_ACCESSORIES)) {
      return true;
    }
    final boolean configurableAccessoryConfig = furniture.accessoryConfig().isConfigurable;
    final boolean configurableShadePrice = furniture.shadeConfig().isConfigurable;
    if (structure != null) {
      if (configurableAccessoryConfig) {
        if (!structure.overridableTargets(ModifiableType.ACCESSORIES).isEmpty()) {
          return true;
        }
      }
      if (configurableShadePrice) {
        if (!structure.overridableTargets(ModifiableType.SHADES).isEmpty()) {
          return true;
        }
      }
    }

    // Scan the accessories and their targets.
    for (final Accessory accessory : accessories.values()) {
      if (configurableAccessoryConfig) {
        if (!accessory.overridableTargets(ModifiableType.ACCESSORIES).isEmpty()) {
          return true;
        }
      }
      if (configurableShadePrice) {
        if (!accessory.overridableTargets(ModifiableType.SHADES).isEmpty()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Copy this configuration into the given target.
   *
   * @param target the target to copy to.
   */
  public void copyIn(final Configuration target) {
    // Cleanup the target.
    target.clearAll();

    // Copy
    target.setInstanceId(instanceId);
    target.setId(id);
    // The Date instance is shared, not cloned, and the field is written directly.
    target.creation_date = creation_date;
    target.setTransformations(furnitureTransformations);
    target.setFurniture(furniture == null ? null : furniture.copy());
    target.setStructure(structure != null ? structure.copy() : null);
    // The same Optional is shared by both configurations, as are the InstanceState objects added
    // below, so changing a state in one changes it in the other.
    target.parametricInformation = parametricInformation;
    target.clearAccessories();
    for (final Entry<PartInstance, Accessory> entry : accessories.entrySet()) {
      // Accessories and shades are copied and re-added through addAccessory and addShade. This
      // rebuilds all index maps and links each copy to the target.
      target.addAccessory(entry.getValue().copy());
    }
    target.clearShades();
    if (!shades.isEmpty()) {
      for (final Entry<PartInstance, Shade> entry : shades.entrySet()) {
        target.addShade(entry.getValue().copy());
      }
    }

    // Themes
    themeInstance.copyIn(target.themeInstance);
    assemblyThemeInstance.copyIn(target.assemblyThemeInstance);

    // Item state
    target.instanceStates.putAll(instanceStates);
  }

  /**
   * Copy the local configuration.
   *
   * @return a copy of us.
   */
  public final Configuration copy() {
    final Configuration out = new Configuration();
    copyIn(out);
    return out;
  }

  public final long instanceId() {
    return instanceId;
  }

  /**
   * Current configuration instance id.
   *
   * @param configurationInstanceId the id
   */
  public final void setInstanceId(final long configurationInstanceId) {
    this.instanceId = configurationInstanceId;
  }

  public Structure structure() {
    return structure;
  }

  public void setStructure(final Structure structure) {
    // The old structure is unlinked before the new one is linked; passing null only detaches.
    // Unlike the furniture, the structure is not added to currentOptionables.
    if (this.structure != null) {
      this.structure.linkTo(null);
    }
    this.structure = structure;
    if (structure != null) {
      structure.linkTo(this);
    }
  }

  public Furniture furniture() {
    return furniture;
  }

  public void setFurniture(final Furniture furniture) {
    // Keeps currentOptionables in step with the furniture: the old one leaves the set and the new
    // one joins it.
    if (this.furniture != null) {
      this.furniture.linkTo(null);
      currentOptionables.remove(this.furniture);
    }
    this.furniture = furniture;
    if (this.furniture != null) {
      this.furniture.linkTo(this);
      currentOptionables.add(this.furniture);
    }
  }

  public ParametricInformation parametricInformation() {
    return parametricInformation.get();
  }

  public void setParametricInformation(final Optional<ParametricInformation> input) {
    this.parametricInformation = input;
  }

  /**
   * Should we display 3D configuration prices ?
   *
   * @return true if the total price is positive.
   */
  public boolean displayPrice() {
    return displayPrice(false);
  }

  /**
   * Should we display 3D configuration prices ?
   *
   * @param furnitureOnly true if you want to check only the base furniture.
   * @return true if the furniture price is displayed, or else if the total price is positive.
   */
  public boolean displayPrice(final boolean furnitureOnly) {
    // With furnitureOnly, only the furniture's own flag counts. Otherwise the total must be
    // strictly positive, so a zero or negative total hides prices.
    return furnitureOnly ?
        hasFurniture() && furniture().displayPrice() :
        prices().total().compareTo(BigDecimal.ZERO) > 0;
  }

  /**
   * Whether the accessories/shades prices are ignored because a theme holding a price covers them.
   *
   * @param type accessories or shades.
   * @return whether items prices should be ignored.
   */
  public boolean ignoreItemsPrices(final Optional<ModelType> type) {
    // An assembly theme holding a price covers accessories and a main theme holding a price covers
    // shades. Failing that, the answer rests on the main theme and the ecolix manager, whatever
    // the type.
    if (type.isPresent()) {
      switch (type.get()) {
        case accessory:
          if (assemblyThemeInstance.hasThemeWithPrice()) {
            return true;
          }
          break;

        case shade:
          if (themeInstance.hasThemeWithPrice()) {
            return true;
          }
          break;
      }
    }

    return (themeInstance.theme().isPresent() && ecolixOptionnableManager.linkedPrice(themeInstance.theme().get()).isPresent());
  }

  /**
   * @return the furniture reference, empty if furniture is null.
   */
  public final String reference() {
    return hasFurniture() ? furniture.reference() : "";
  }

  /**
   * @return the main theme.
   */
  public final ThemeInstance themeInstance() {
    return themeInstance;
  }

  /**
   * @return the assembly theme.
   */
  public final AssemblyThemeInstance assemblyThemeInstance() {
    return assemblyThemeInstance;
  }

  /**
   * @return the price manager, to compute the configuration prices.
   */
  public final ConfigurationPrices prices() {
    return priceManager;
  }

  /**
   * @return the ecolix optionables.
   */
  public final EcolixOptionnableManager overriders() {
    return ecolixOptionnableManager;
  }

  /**
   * @return the currently active optionables: furniture, accessories and shades.
   */
  public final Set<Optionable> currentOptionables() {
    return currentOptionables;
  }

  /**
   * Retrieve the instance state for the given part instance id. If none has been created, create a
   * new one.
   *
   * @param instanceId the part instance id.
   * @return the instance state.
   */
  public final InstanceState instanceState(final long instanceId) {
    // The state is created and stored on first request, so later calls for the same id return the
    // same object.
    InstanceState instanceState = instanceStates.get(instanceId);
    if (instanceState == null) {
      instanceState = new InstanceState();
      instanceStates.put(instanceId, instanceState);
    }
    return instanceState;
  }

  /**
   * @return ID - local.
   */
  public long getId() {
    return id;
  }

  /**
   * Set configuration ID - local.
   *
   * @param id the id to set.
   */
  public void setId(final long id) {
    this.id = id;
  }

  public Date getCreationDate() {
    return creation_date;
  }

  public void setCreationDate(final Date creationDate) {
    creation_date = creationDate;
  }

  /**
   * Furniture / parametric furniture root transformations.
   *
   * @return root positioning.
   */
  public Placement transformations() {
    return furnitureTransformations;
  }

  public void setTransformations(final Placement furnitureTransformations) {
    // The field is final and never replaced, so a Placement obtained from transformations() stays
    // the live one.
    this.furnitureTransformations.copyFrom(furnitureTransformations);
  }

  /**
   * Generic "does this part belong to the configuration"
   *
   * @param furniturePart instance to check.
   * @return yes if it belongs.
   */
  public final boolean contains(final FurniturePart furniturePart) {
    // Lookup is by location and then by equality, so a different part at the same location is not
    // contained. Other part types are never contained.
    switch (furniturePart.partType()) {
      case accessory:
        final Accessory accessory = accessories.get(furniturePart.relationship());
        return accessory != null && accessory.equals(furniturePart);

      case shade:
        final Shade shade = shades.get(furniturePart.relationship());
        return shade != null && shade.equals(furniturePart);

      default:
        return false;
    }
  }

  /**
   * Accessories, part instance => accessory.
   *
   * @return a map of accessories, by part instance.
   */
  public Map<PartInstance, Accessory> accessories() {
    return accessories;
  }

  /**
   * Retrieve an accessory, given his id instance.
   *
   * @param accessoryInstanceId the accessory id instance.
   * @return possible accessory
   */
  public Optional<Accessory> accessoryForInstanceId(final long accessoryInstanceId) {
    return Optional.fromNullable(accessoriesByInstanceId.get(accessoryInstanceId));
  }

  /**
   * Retrieve the accessories set on the given location(s).
   *
   * @param parentInstanceId the parent instance id.
   * @param locations        list of locations.
   * @return possibly empty list of accessories set on the given intersection of target ids.
   */
  public List<Accessory> accessoriesOnLocation(
      final long parentInstanceId,
      final List<PartInstance.PartTarget> locations
  ) {
    // Only each accessory's first target is matched against the given locations. The returned list
    // is new, so callers may remove accessories while iterating it.
    final Collection<Accessory> parentsAccessories = accessoriesByParentInstanceId.get(parentInstanceId);
    final List<Accessory> out = Lists.newArrayList();
    if (parentsAccessories != null) {
      for (final Accessory accessory : parentsAccessories) {
        if (locations.contains(accessory.relationship().location().firstTargetAsAnchor())) {
          out.add(accessory);
        }
      }
    }
    return out;
  }

  /**
   * List of accessories on the parent.
   *
   * @param parentInstanceId the parent instance id.
   * @return list of accessories.
   */
  public List<Accessory> accessoriesOnParent(final long parentInstanceId) {
    // Returns the live internal list when one exists, and an empty immutable list otherwise.
    final List<Accessory> list = accessoriesByParentInstanceId.get(parentInstanceId);
    return list == null ? Collections.<Accessory>emptyList() : list;
  }

  /**
   * Store an accessory in the local configuration. Removes the accessories already set on the
   * same location and replaces them by the accessory.
   *
   * @param accessory the accessory to store.
   * @return List of removed furniture parts... Useful to guide the user removal.
   */
  public List<FurniturePart> storeDisplayedAccessory(final Accessory accessory) {
    // Every accessory on the same parent whose first anchor is among the new accessory's targets
    // is removed with its subtree before the new one is added. The list searched is a fresh one,
    // so these removals do not disturb the loop.
    final ArrayList<FurniturePart> removals = Lists.newArrayList();
    final List<Accessory> anchorAccessories = accessoriesOnLocation(
        accessory.relationship().location().parentId,
        accessory.relationship().location().targets
    );
    for (final Accessory anchorAccessory : anchorAccessories) {
      cleanAnchorConfiguration(anchorAccessory.relationship().id(), removals);
    }

    // Add the accessory.
    addAccessory(accessory);

    return removals;
  }

  /**
   * Map of shades.
   *
   * @return a map of shades, by part instance.
   */
  public Map<PartInstance, Shade> shades() {
    return shades;
  }

  /**
   * Map of shades by parent instance id.
   *
   * @return a map of shades list, by parent instance id.
   */
  public Map<Long, List<Shade>> shadesByParentId() {
    return shadesByParentInstanceId;
  }

  /**
   * List of shades on the parent.
   *
   * @param parentInstanceId the parent instance id.
   * @return list of shades.
   */
  public List<Shade> shadesOnParent(final long parentInstanceId) {
    final List<Shade> list = shadesByParentInstanceId.get(parentInstanceId);
    return list == null ? Collections.<Shade>emptyList() : list;
  }

  /**
   * Store a shade in the local configuration.
   *
   * @param newShade the shade to store.
   * @return List of removed furniture parts... Useful to guide the user removal.
   */
  public List<FurniturePart> storeDisplayedShade(final Shade newShade) {
    final List<FurniturePart> removedParts = Lists.newArrayList();

    // Only one shade per location.
    final Shade previous = shades.get(newShade.relationship());
    // Shades are keyed by their part instance, so at most one shade exists per location and the
    // previous one is reported as removed.
    if (previous != null) {
      removeShade(previous);
      removedParts.add(previous);
    }

    addShade(newShade);

    return removedParts;
  }

  /**
   * Remove the accessory with the given instance id, together with its shades and, recursively,
   * its child accessories. Nothing happens if no accessory has this instance id.
   *
   * @param instanceId the instance.
   */
  public void cleanAnchorConfiguration(final long instanceId) {
    cleanAnchorConfiguration(instanceId, Lists.newArrayList());
  }

  /**
   * Remove the accessory with the given instance id, together with its shades and, recursively,
   * its child accessories. Nothing happens if no accessory has this instance id.
   *
   * @param instanceId the instance id.
   * @param removals   collection of removed items from the configuration.
   */
  private void cleanAnchorConfiguration(final long instanceId, final List<FurniturePart> removals) {
    // An unknown instance id is a no-op. Shades whose parent id is this accessory's instance id
    // are collected first and removed afterwards. Child accessories are then removed depth-first
    // before the accessory itself, so removals lists shades and descendants ahead of their anchor.
    final Accessory accessory = accessoriesByInstanceId.get(instanceId);
    if (accessory != null) {
      // Remove shades.
      final List<Shade> shades = Lists.newArrayList();
      for (final Map.Entry<PartInstance, Shade> shadeEntry : this.shades.entrySet()) {
        if (shadeEntry.getKey().location().parentId == accessory.relationship().id()) {
          shades.add(shadeEntry.getValue());
        }
      }
      for (final Shade shade : shades) {
        removeShade(shade);
        removals.add(shade);
      }

      // Detach child accessories.
      final List<Accessory> children = accessoriesByParentInstanceId.get(instanceId);
      if (children != null) {
        for (final Accessory child : Lists.newArrayList(children)) {
          // The recursion also removes each child's own shades and children.
          cleanAnchorConfiguration(child.relationship().id(), removals);
        }
      }
      removeAccessory(accessory);
      removals.add(accessory);
    }
  }

  /**
   * Check if a part with the same id as the given part is in the configuration.
   *
   * @param base part we are about to check.
   * @return true if the base part of the instance belongs to the configuration.
   */
  public boolean isBasePartInConfiguration(final FurniturePart base) {
    // Compares part ids, not instance ids, so any instance of the same catalogue part counts.
    switch (base.partType()) {
      case accessory:
        for (final Accessory accessory : accessories.values()) {
          if (accessory.id() == base.id()) {
            return true;
          }
        }
        break;

      case shade:
        for (final Shade shade : shades.values()) {
          if (shade.id() == base.id()) {
            return true;
          }
        }
        break;
    }
    return false;
  }

  /**
   * Add an accessory to the configuration.
   *
   * @param accessory the accessory to add.
   */
  private void addAccessory(final Accessory accessory) {
    // The accessory is indexed three ways: by relationship, by its instance id and by its parent's
    // instance id. removeAccessory undoes each step, and an empty parent list is dropped so
    // accessoriesOnParent falls back to the empty list.
    accessory.linkTo(this);
    accessories.put(accessory.relationship(), accessory);
    accessoriesByInstanceId.put(accessory.relationship().id(), accessory);
    List<Accessory> children = accessoriesByParentInstanceId.get(accessory.relationship().location().parentId);
    if (children == null) {
      children = Lists.newArrayListWithCapacity(3);
      accessoriesByParentInstanceId.put(accessory.relationship().location().parentId, children);
    }
    children.add(accessory);
    currentOptionables.add(accessory);
  }

  /**
   * Remove an accessory.
   *
   * @param accessory the accessory to remove.
   */
  private void removeAccessory(final Accessory accessory) {
    accessories.remove(accessory.relationship());
    accessoriesByInstanceId.remove(accessory.relationship().id());
    List<Accessory> children = accessoriesByParentInstanceId.get(accessory.relationship().location().parentId);
    if (children != null) {
      children.remove(accessory);
      if (children.isEmpty()) {
        accessoriesByParentInstanceId.remove(accessory.relationship().location().parentId);
      }
    }
    currentOptionables.remove(accessory);
    accessory.linkTo(null);
  }

  /** Remove all accessories. */
  private void clearAccessories() {
    // Each accessory leaves currentOptionables before the maps are emptied, since afterwards there
    // is no way to find them.
    for (final Accessory accessory : accessories.values()) {
      currentOptionables.remove(accessory);
    }
    accessories.clear();
    accessoriesByInstanceId.clear();
    accessoriesByParentInstanceId.clear();
  }

  /**
   * Add a shade to the configuration.
   *
   * @param shade the shade to add.
   */
  private void addShade(final Shade shade) {
    shade.linkTo(this);
    shades.put(shade.relationship(), shade);
    List<Shade> parentShades = shadesByParentInstanceId.get(shade.relationship().location().parentId);
    if (parentShades == null) {
      parentShades = Lists.newArrayListWithCapacity(3);
      shadesByParentInstanceId.put(shade.relationship().location().parentId, parentShades);
    }
    parentShades.add(shade);
    // Only shades notify the configurables price manager on add and remove; accessories do not.
    priceManager.configurables().notifyItemAdded(shade);
    currentOptionables.add(shade);
  }

  /**
   * Remove a shade from the configuration.
   *
   * @param shade the shade to remove.
   */
  private void removeShade(final Shade shade) {
    shades.remove(shade.relationship());
    List<Shade> children = shadesByParentInstanceId.get(shade.relationship().location().parentId);
    if (children != null) {
      children.remove(shade);
      if (children.isEmpty()) {
        shadesByParentInstanceId.remove(shade.relationship().location().parentId);
      }
    }
    priceManager.configurables().notifyItemRemoved(shade);
    currentOptionables.remove(shade);
    shade.linkTo(null);
  }

  /** Remove all shades. */
  private void clearShades() {
    // Returning early skips the price notifications when there is nothing to clear.
    if (shades.isEmpty()) {
      return;
    }

    for (final Shade shade : shades.values()) {
      priceManager.configurables().notifyItemRemoved(shade);
      currentOptionables.remove(shade);
    }
    shades.clear();
    shadesByParentInstanceId.clear();
  }

  /**
   * Retrieve the part instance from a raw location.
   *
   * @param type               accessory/shade
   * @param rawPartInstanceKey raw part instance key, targetIds separated by |.
   * @return non null part instance.
   * @throws IllegalArgumentException if the input is null, empty or the resulting structure is
   *                                  incomplete.
   */
  public final PartInstance rawLocationToPartInstance(
      final ModifiableType type,
      final String rawPartInstanceKey
  ) {
    // Inverse of partInstanceToRawLocation. Null and empty keys are rejected before any parsing.
    if (rawPartInstanceKey == null) {
      throw new IllegalArgumentException("Location is null");
    }
    if (rawPartInstanceKey.isEmpty()) {
      throw new IllegalArgumentException("Location is empty");
    }

    // Extract the targets and navigate into the data structure.
    final String[] splitGroups = rawPartInstanceKey.split("\\|");

    // Lookup the compatibility id
    final long compatibilityId = (Long) (type.equals(ModifiableType.ACCESSORIES) ?
        furniture.assemblyId() :
        furniture.getDressingId()).or(-1L);

    // Pick the last entry. This is the target.
    final String ultimateTarget = splitGroups[splitGroups.length - 1];
    // Parsing starts at the structure, whose accessories carry parent id -1. For "A|B|C", A is the
    // anchor of an accessory on the structure and B the anchor of its child. The part instance is
    // then built on B's accessory with target C.
    Long base = -1L;
    long level = 0;
    Modifiable currentParent = structure;
    if (splitGroups.length > 1) {
      // Browse the data structure
      for (int i = 0; i < splitGroups.length - 1; ++i) {
        final String target = splitGroups[i];

        // Search for a target among the accessories of the current parent.
        final long parentId = base;
        // Reset before each search so that a name missing at this depth throws, instead of
        // silently keeping the previous level's accessory.
        base = null;
        for (final Accessory accessory : accessoriesOnParent(parentId)) {
          if (accessory.relationship().location().firstTargetAsAnchor().targetFor3D().equals(target)) {
            base = accessory.relationship().id();
            currentParent = accessory;
            level = accessory.relationship().location().level;
            break;
          }
        }

        if (base == null) {
          throw new IllegalArgumentException("Cannot find target for location '" + target + "' at index " + i);
        }
      }
    }

    // Only the first target matching the final name supplies the compatibility target id; an empty
    // result means the last parent has no such target for this type.
    final Collection<BaseTarget> targets = currentParent.filteredTargets(type, ultimateTarget);
    if (targets.isEmpty()) {
      throw new IllegalArgumentException("Cannot find target " + ultimateTarget + " for " + currentParent.toString());
    }

    // An accessory sits one level below the accessory it hangs on, while a shade keeps the level
    // of the part it dresses. With a single-entry key the level is 1 for an accessory and 0 for a
    // shade.
    if (type.equals(ModifiableType.ACCESSORIES)) {
      ++level;
    }

    return PartInstance.from(
        Optional.<Long>absent(),
        new PartLocation(
            level,
            base,
            PartTarget.fromAsList(false, ultimateTarget)
        ),
        new PartCompatibility(compatibilityId, targets.iterator().next().id())
    );
  }

  /**
   * Retrieve the raw location string from a part instance.
   *
   * @param type         accessory/shade
   * @param partInstance non null structure part instance
   * @return raw location representing the part instance, built using targetIds, or 3D ids.
   * @throws IllegalArgumentException if the input is null, or the resulting structure is
   *                                  incomplete.
   */
  public final String partInstanceToRawLocation(final ModifiableType type, final PartInstance partInstance) {
    if (partInstance == null) {
      throw new IllegalArgumentException("Part instance is null");
    }

    // Parse the anchor target locations.
    final List<String> locations = Lists.newArrayList();
    final Modifiable realParent;
    // Parent id -1 means the part sits directly on the structure, so no anchors are added and the
    // key is just the final target.
    if (partInstance.location().parentId == -1) {
      realParent = structure;
    } else {
      // Find each id in the hierarchy.
      final Optional<Accessory> parentAccessory = accessoryForInstanceId(partInstance.location().parentId);
      if (!parentAccessory.isPresent()) {
        throw new IllegalArgumentException("Cannot find accessory for the given part instance : " + partInstance);
      }
      realParent = parentAccessory.get();

      // WARNING : We have to push to the list the accessory anchors at the current location.
      // NOT the parent ones!
      Accessory tempAccessory = parentAccessory.get();
      // Walks from the direct parent accessory up to the structure. Each hop reads the anchor's
      // internal id from the parent's accessory targets, using the child's compatibility target
      // id. Every parent id in the chain must resolve to an accessory of this configuration.
      for (boolean run = true; run; ) {
        final Modifiable locationParent;
        if (tempAccessory.relationship().location().parentId == -1) {
          locationParent = structure;
          run = false;
        } else {
          final Optional<Accessory> accessoryForInstanceId = accessoryForInstanceId(
              tempAccessory.relationship().location().parentId);
          locationParent = accessoryForInstanceId.get();
        }
        // Inserting at the front puts the root anchor first. For structure -> X on "a" -> Y on "b"
        // and a part on Y at target "t", the result is "a|b|t".
        locations.add(
            0, // 0 => Because, while browsing the data structure, we are going up with the parents. So insert in order.
            ((AssemblyLocation) locationParent
                .targets(ModifiableType.ACCESSORIES)
                .get(tempAccessory.relationship().compatibility().targetId)).internalId()
        );

        if (run) {
          tempAccessory = (Accessory) locationParent;
        }
      }
    }

    // Final leaf in the hierarchy.
    final BaseTarget target = realParent.targets(type).get(partInstance.compatibility().targetId);
    if (target == null) {
      throw new IllegalArgumentException("Cannot find target " + partInstance.compatibility().targetId + " on " + realParent);
    }

    final StringBuilder builder = new StringBuilder(150);
    Joiner.on('|').appendTo(builder, locations);
    // The separator is only written when at least one anchor was added, so a part on the structure
    // yields a bare target with no leading pipe.
    if (!(builder.length() <= 0)) {
      builder.append('|'); // Separator before the final target.
    }
    if (type.equals(ModifiableType.ACCESSORIES)) {
      builder.append(((AssemblyLocation) target).internalId());
    } else {
      // Shades are keyed by the first material id of their zone. A zone with no materials makes
      // get(0) throw IndexOutOfBoundsException.
      builder.append(((Zone) target).materialIds().get(0));
    }

    return builder.toString();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    // Exact class match: instances of subclasses are never equal to a Configuration.
    if (obj.getClass() != Configuration.class) {
      return false;
    }
    final Configuration that = (Configuration) obj;

    return ObjectUtils.equal(this.id, that.id) &&
        ObjectUtils.equal(this.creation_date, that.creation_date) &&
        ObjectUtils.equal(this.furnitureTransformations, that.furnitureTransformations) &&
        isSimilarTo(that);
  }

  /**
   * Check if we can be considered as similar to the other configuration. Does not check the ids,
   * the creation date and the transformations.
   *
   * @param that the other configuration to check against
   * @return whether we are similar to that or not.
   */
  public boolean isSimilarTo(final Configuration that) {
    if (!ObjectUtils.equal(this.furniture, that.furniture)) {
      return false;
    }
    if (!ObjectUtils.equal(this.parametricInformation, that.parametricInformation)) {
      return false;
    }
    if (!ObjectUtils.equal(this.shades, that.shades)) {
      return false;
    }
    if (!ObjectUtils.equal(this.accessories, that.accessories)) {
      return false;
    }

    // Check the instance states of the shades' parents.
    for (final PartInstance shadeInstance : shades.keySet()) {
      final long shadeInstanceId = shadeInstance.location().parentId;
      final InstanceState thisState = instanceStates.get(shadeInstanceId);
      final InstanceState thatState = that.instanceStates.get(shadeInstanceId);
      if (!ObjectUtils.equal(thisState, thatState)) {
        return false;
      }
    }

    if (!ObjectUtils.equal(this.themeInstance.theme(), that.themeInstance.theme())) {
      return false;
    }
    return ObjectUtils.equal(this.assemblyThemeInstance.theme(), that.assemblyThemeInstance.theme());
  }

  @Override
  public int hashCode() {
    int hash = 0;
    hash = ObjectUtils.hash(hash, id);
    hash = ObjectUtils.hash(hash, creation_date);
    hash = ObjectUtils.hash(hash, furnitureTransformations);
    hash = ObjectUtils.hash(hash, furniture);
    hash = ObjectUtils.hash(hash, parametricInformation);
    hash = ObjectUtils.hash(hash, accessories);
    hash = ObjectUtils.hash(hash, shades);
    int statesHash = 0;
    for (final PartInstance shadeInstance : shades.keySet()) {
      final InstanceState state = instanceStates.get(shadeInstance.location().parentId);
      statesHash += state == null ? 0 : state.hashCode();
    }
    hash = ObjectUtils.hash(hash, statesHash);
    hash = ObjectUtils.hash(hash, themeInstance.theme());
    hash = ObjectUtils.hash(hash, assemblyThemeInstance.theme());
    return hash;
  }

  @Override
  public int compareTo(final Configuration other) {
    // Orders by creation date first; id only breaks ties between equal dates.
    int result = ObjectUtils.compare(creation_date, other.creation_date);
    if (result == 0) {
      result = ObjectUtils.compare(id, other.id);
    }
    return result;
  }
}
