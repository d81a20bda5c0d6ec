/*
 * Represents an accessory part. Its fixed attributes are read from an AccessoryTempData, and it
 * also holds mutable maps: locations serve as ACCESSORIES targets, zones as SHADES targets, and
 * the class keeps male locations, ecolix options and per-zone shade preferences. While linked to a
 * configuration, reference, price and ecotax pass through that configuration's overriders, and
 * linking or unlinking notifies them. copy rebuilds an instance from temp data and then copies the
 * maps. bestCompatibleLocations picks female locations through the best-scoring male locations.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Accessory extends BasePart implements EcolixOptionnable, Modifiable {
  private final Map<Long, BaseTarget> locations = Maps.newHashMap();
  private final Map<Long, BaseTarget> zones = Maps.newHashMap();
  private final List<AssemblyMaleLocation> maleLocations = Lists.newArrayList();
  private final Map<Long, EcolixOption> ecolixOptions = Maps.newHashMap();
  private final boolean isEcolixFurniture;
  private final BigDecimal surface;
  /**
   * One Placement object for the accessory's whole life; setTransformations copies values into it
   * instead of keeping the caller's object.
   */
  private final Placement transformations =
      new Placement(new FloatVector3(), new FloatQuaternion());
  private final ShadeOpacityStyle shadeOpacityStyle;
  private final ShadeRotationStyle shadeRotationStyle;
  private final VolumeCheckerData volumeCheckerData;
  private final boolean hasIncrementalAnchorId;
  private final BigDecimal x;
  private final BigDecimal y;
  private final BigDecimal z;
  /**
   * Maps a zone's target id to the id of the shade preferred on it.
   */
  private final Map<Long, Long> shadePreferenceByZone = Maps.newHashMap();

  public Accessory(final AccessoryTempData tempData) {
    super(tempData);
    this.isEcolixFurniture = tempData.isEcolixFurniture;
    this.surface = tempData.surface;
    this.shadeOpacityStyle = tempData.shadeOpacityStyle;
    this.shadeRotationStyle = tempData.shadeRotationStyle;
    this.volumeCheckerData = new VolumeCheckerData(tempData.volumeCheckerTempData);
    this.hasIncrementalAnchorId = tempData.hasIncrementalAnchorId;
    this.x = tempData.x;
    this.y = tempData.y;
    this.z = tempData.z;
  }

  /**
   * The temp data carries the constructor-read fields. Transformations and all maps are applied
   * after construction because the constructor does not take them. putAll and addAll copy entries,
   * so the copy shares the same target and option objects.
   */
  public final Accessory copy() {
    final AccessoryTempData tempData = new AccessoryTempData();
    this.fillTempData(tempData);
    tempData.isEcolixFurniture = isEcolixFurniture;
    tempData.surface = surface;
    tempData.shadeOpacityStyle = shadeOpacityStyle;
    tempData.shadeRotationStyle = shadeRotationStyle;
    // The fresh temp data's volume checker data is merged with this instance's data, so the copy
    // starts from the same volume data.
    tempData.volumeCheckerTempData.mergeWith(volumeCheckerData);
    tempData.hasIncrementalAnchorId = hasIncrementalAnchorId;
    tempData.x = x;
    tempData.y = y;
    tempData.z = z;
    final Accessory result = new Accessory(tempData);
    this.copyExtraInfoIn(result);
    result.setTransformations(transformations);
    result.locations.putAll(locations);
    result.zones.putAll(zones);
    result.maleLocations.addAll(maleLocations);
    result.ecolixOptions.putAll(ecolixOptions);
    result.shadePreferenceByZone.putAll(shadePreferenceByZone);
    return result;
  }

  public final Optional<Long> shadePreferenceOnZone(final long zone) {
    return Optional.fromNullable(shadePreferenceByZone.get(zone));
  }

  /**
   * Clears first, so only the given assembly's shades remain afterwards. If two of its shades
   * share a compatibility target id, the later one overwrites the earlier.
   */
  public final void copyShadePreferencesFrom(final Accessory assembly) {
    this.clearShadePreferences();
    for (final Shade shade : assembly.shadesOnItem()) {
      shadePreferenceByZone.put(
          shade.relationship().compatibility().targetId, shade.id());
    }
  }

  public final void clearShadePreferences() {
    shadePreferenceByZone.clear();
  }

  @Override
  protected void onConfigurationLinked(final Configuration configuration) {
    // The parent's linking logic runs before the overriders are told about this accessory.
    super.onConfigurationLinked(configuration);
    configuration.overriders().notifyItemAdded(this);
  }

  @Override
  protected void onConfigurationUnlinked(final Configuration configuration) {
    super.onConfigurationUnlinked(configuration);
    configuration.overriders().notifyItemRemoved(this);
  }

  @Override
  public String reference() {
    // The overriders see the default reference and decide the result; an unlinked accessory always
    // returns the default.
    final String defaultRef = super.reference();
    return this.configuration() != null
        ? this.configuration().overriders().referenceOf(this, defaultRef)
        : defaultRef;
  }

  @Override
  public Optional<BigDecimal> rawPrice(final boolean consideringQuantity) {
    // Same pattern as reference: the base price, with or without quantity, goes through the
    // overriders only while linked.
    final Optional<BigDecimal> defaultPrice = super.rawPrice(consideringQuantity);
    return this.configuration() != null
        ? this.configuration().overriders().priceOf(this, defaultPrice)
        : defaultPrice;
  }

  @Override
  public Optional<BigDecimal> rawEcotax() {
    final Optional<BigDecimal> defaultEcotax = super.rawEcotax();
    return this.configuration() != null
        ? this.configuration().overriders().ecotaxOf(this, defaultEcotax)
        : defaultEcotax;
  }

  @Override
  public ModelType partType() {
    return ModelType.accessory;
  }

  public ShadeOpacityStyle shadeOpacityStyle() {
    return shadeOpacityStyle;
  }

  public ShadeRotationStyle shadeRotationStyle() {
    return shadeRotationStyle;
  }

  public boolean hasIncrementalAnchorId() {
    return hasIncrementalAnchorId;
  }

  public BigDecimal x() {
    return x;
  }

  public BigDecimal y() {
    return y;
  }

  public BigDecimal z() {
    return z;
  }

  /**
   * True when at least one SHADES target is overridable.
   */
  public boolean hasShades() {
    return !overridableTargets(ModifiableType.SHADES).isEmpty();
  }

  /**
   * The field may be null from the temp data, giving absent; initAsEmpty sets it to zero instead.
   */
  public Optional<BigDecimal> surface() {
    return Optional.fromNullable(surface);
  }

  public final boolean isEcolixFurniture() {
    return this.isEcolixFurniture;
  }

  public final VolumeCheckerData volumeCheckerData() {
    return volumeCheckerData;
  }

  public final Placement transformations() {
    return transformations;
  }

  public final void setTransformations(final Placement placement) {
    this.transformations.copyFrom(placement);
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_ACCESSORY, id());
  }

  @Override
  public Collection<Zone> zones() {
    return this.allTargets(ModifiableType.SHADES);
  }

  @Override
  public Optional<Long> containerId(final ModifiableType type) {
    // An unlinked accessory has no container. When linked, ACCESSORIES maps to the furniture's
    // assembly id and SHADES to its dressing id.
    if (this.configuration() == null) {
      return Optional.<Long>absent();
    }
    switch (type) {
      case ACCESSORIES:
        return this.configuration().furniture().assemblyId();
      case SHADES:
        return this.configuration().furniture().getDressingId();
      default:
        return Optional.<Long>absent();
    }
  }

  @Override
  public Map<Long, ? extends BaseTarget> targets(final ModifiableType type) {
    final Map<Long, ? extends BaseTarget> result;
    switch (type) {
      case ACCESSORIES:
        result = this.locations;
        break;
      case SHADES:
        result = this.zones;
        break;
      default:
        result = Collections.emptyMap();
        break;
    }
    return result;
  }

  @Override
  public <T extends BaseTarget> Collection<T> allTargets(final ModifiableType type) {
    final Collection<T> result;
    switch (type) {
      case ACCESSORIES:
        result = (Collection<T>) this.locations.values();
        break;
      case SHADES:
        result = (Collection<T>) this.zones.values();
        break;
      default:
        result = Collections.emptyList();
        break;
    }
    return result;
  }

  @Override
  public <T extends BaseTarget> Collection<T> filteredTargets(
      final ModifiableType type, final String... filters) {
    final Collection<T> result;
    switch (type) {
      case ACCESSORIES:
        result = (Collection<T>) BaseTarget.targets(this.locations, filters);
        break;
      case SHADES:
        result = (Collection<T>) BaseTarget.targets(this.zones, filters);
        break;
      default:
        result = Collections.emptyList();
        break;
    }
    return result;
  }

  @Override
  public <T extends BaseTarget> Collection<T> overridableTargets(
      final ModifiableType type, final String... filters) {
    final Collection<T> result;
    switch (type) {
      case ACCESSORIES:
        result = (Collection<T>) BaseTarget.overridableTargets(this.locations, filters);
        break;
      case SHADES:
        result = (Collection<T>) BaseTarget.overridableTargets(this.zones, filters);
        break;
      default:
        result = Collections.emptyList();
        break;
    }
    return result;
  }

  @Override
  public Optional<AssemblyLocation> parentLocation() {
    return parentTarget();
  }
  public final List<AssemblyMaleLocation> getMaleLocations() {
    return maleLocations;
  }

  /**
   * Each male yields its best females and a score. A male with no females, or with a lower score
   * than results already held, is skipped. An equal score merges its females, and a higher score
   * replaces them. Example: scores 0.5 with [L1], 1 with [L2], 1 with [L3] give [L2, L3] at score
   * 1.
   */
  public final List<AssemblyLocation> bestCompatibleLocations(
      final Collection<AssemblyLocation> females,
      final Optional<AssemblyLocation> excluded,
      final boolean acceptPartialCompatibility) {
    List<AssemblyLocation> bestCompatibleFemales = Lists.newArrayList();
    double bestScore = 0;
    for (final AssemblyMaleLocation male : maleLocations) {
      final Pair<List<AssemblyLocation>, Double> compatibility =
          male.bestCompatibleLocations(females, excluded);
      // Skip males without compatible locations or with a lower score
      if (compatibility.first.isEmpty()
          || (!bestCompatibleFemales.isEmpty()
              && compatibility.second < bestScore)) {
        continue;
      }
      // Same score: merge, better score: reset
      if (Double.compare(compatibility.second, bestScore) == 0) {
        bestCompatibleFemales.addAll(compatibility.first);
      } else {
        bestCompatibleFemales = compatibility.first;
        bestScore = compatibility.second;
      }
    }

    // A score of exactly 1 means full compatibility. Below that, for example 0.5, the list is
    // returned only when partial compatibility is accepted; otherwise it is cleared and returned
    // empty.
    if (acceptPartialCompatibility || Double.compare(bestScore, 1) == 0) {
      return bestCompatibleFemales;
    } else {
      bestCompatibleFemales.clear();
      return bestCompatibleFemales;
    }
  }

  /**
   * Concatenates each male's matches; a female matched by two males appears twice.
   */
  public final List<AssemblyLocation> allCompatibleLocations(
      final Collection<AssemblyLocation> females) {
    final List<AssemblyLocation> results = Lists.newArrayListWithCapacity(2);
    for (final AssemblyMaleLocation male : maleLocations) {
      results.addAll(male.allCompatibleLocations(females));
    }
    return results;
  }

  @Override
  public boolean isUserVisible() {
    // Visibility comes from one global setting, so every accessory is shown, or hidden, in recaps
    // alike.
    return ModelConfiguration.displayAccessoriesInRecap;
  }

  @Override
  protected ModifiableType modifiableType() {
    return ModifiableType.ACCESSORIES;
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting parameters) {
    return parameters.accessories;
  }

  /**
   * Accessories add no runtime ordering key, so they compare equal at this level.
   */
  @Override
  protected int compareRuntimeInfo(final BasePart that) {
    // Nothing else to compare
    return 0;
  }

  @Override
  public boolean isCompatible() {
    // Compatibility means exactly that the accessory is ecolix furniture.
    return this.isEcolixFurniture();
  }

  @Override
  public Map<Long, EcolixOption> ecolixOptions() {
    return this.ecolixOptions;
  }

  /**
   * Mutable holder filled before constructing an Accessory, used both by loaders and by copy.
   */
  public static class AccessoryTempData extends BasePart.PartTempData {
    public final VolumeCheckerData.VolumeCheckerDataTempData volumeCheckerTempData =
        new VolumeCheckerData.VolumeCheckerDataTempData();
    public boolean isEcolixFurniture;
    public BigDecimal surface;
    public BigDecimal x;
    public BigDecimal y;
    public BigDecimal z;
    public ShadeOpacityStyle shadeOpacityStyle;
    public ShadeRotationStyle shadeRotationStyle;
    public boolean hasIncrementalAnchorId;
    @Override
    public final void initAsEmpty() {
      super.initAsEmpty();
      this.isEcolixFurniture = false;
      this.surface = BigDecimal.ZERO;
      this.shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
      this.shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
      this.hasIncrementalAnchorId = false;
    }
  }

  /**
   * Orders accessories by the level of their relationship location.
   */
  public static class Comparator implements java.util.Comparator<Accessory> {
    @Override
    public int compare(final Accessory a1, final Accessory a2) {
      return ObjectUtils.compare(
          a1.relationship().location().level,
          a2.relationship().location().level);
    }
  }
}
