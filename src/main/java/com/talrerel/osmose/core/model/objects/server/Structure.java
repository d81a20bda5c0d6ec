/*
 * Holds a catalog structure read from the server: identity, price, shading styles, a support type
 * and a bit flag of allowed transformations, plus a list of typed model documents and two id-keyed
 * target maps. Static helpers convert between database bit flags and booleans or SupportType, and
 * both flags use the bit values 1, 2 and 4. The modifiable-data methods send an ACCESSORIES
 * request to the locations map, a SHADES request to the zones map, and any other filter to an
 * empty result. Catalog and container lookups need linkTo to have been called with a parent
 * Configuration; before that they give null or absent.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.SupportType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Structure implements Modifiable, TypedDataable, Serializable {
  /**
   * Support bits as stored in the database; DEFAULT_FLAG is 1|2|4 and serves as the transformation
   * value meaning all three are allowed.
   */
  private static final int FLOOR_FLAG = 1;
  private static final int WALL_FLAG = 2;
  private static final int CEILING_FLAG = 4;
  private static final int DEFAULT_FLAG = 7;
  /**
   * Transformation bits have the same values 1, 2 and 4 as the support bits, so the same masks can
   * read either kind of flag.
   */
  private static final int MOVE_FLAG = 1;
  private static final int UP_FLAG = 2;
  private static final int ROTATE_FLAG = 4;

  private final long id;
  private final String name;
  private final BigDecimal price;
  private final int catalogId;
  private final String reference;
  private final boolean isRoom;
  private final int transformationFlag;
  private final SupportType support;
  private final boolean isShelf;
  private final boolean needsShelf;
  /**
   * These start empty and the constructor does not fill them; copy carries their entries over, and
   * getTypedDatas exposes the models list itself.
   */
  private final List<TypedData> models = Lists.newArrayList();
  private final Map<Long, BaseTarget> locations = Maps.newHashMap();
  private final Map<Long, BaseTarget> zones = Maps.newHashMap();
  private final BigDecimal surface;
  private final ShadeOpacityStyle shadeOpacityStyle;
  private final ShadeRotationStyle shadeRotationStyle;
  /**
   * Only mutable field: set by linkTo, not carried over by copy, and null until linked, which
   * makes catalog return null and containerId return absent.
   */
  private Configuration linkedConfig;

  public Structure(StructureTempData tempData) {
    id = tempData.id;
    name = tempData.name;
    price = tempData.price;
    catalogId = tempData.catalogId;
    reference = tempData.reference;
    surface = tempData.surface;
    shadeOpacityStyle = tempData.shadeOpacityStyle;
    shadeRotationStyle = tempData.shadeRotationStyle;
    isRoom = tempData.isRoom;
    support = tempData.support;
    transformationFlag = tempData.transformations;
    isShelf = tempData.isShelf;
    needsShelf = tempData.needsShelf;
  }

  /**
   * Rebuilds the scalar fields through a StructureTempData and the constructor, then copies the
   * model entries and both target maps into the copy's own collections; the TypedData and
   * BaseTarget objects are shared with this instance, and the copy starts unlinked.
   */
  public final Structure copy() {
    final StructureTempData tempData = new StructureTempData();
    tempData.id = id;
    tempData.name = name;
    tempData.price = price;
    tempData.catalogId = catalogId;
    tempData.reference = reference;
    tempData.surface = surface;
    tempData.shadeOpacityStyle = shadeOpacityStyle;
    tempData.shadeRotationStyle = shadeRotationStyle;
    tempData.isRoom = isRoom;
    tempData.support = support;
    tempData.transformations = transformationFlag;
    tempData.isShelf = isShelf;
    tempData.needsShelf = needsShelf;
    final Structure copy = new Structure(tempData);
    copy.models.clear();
    copy.models.addAll(models);
    copy.locations.clear();
    copy.locations.putAll(locations);
    copy.zones.clear();
    copy.zones.putAll(zones);
    return copy;
  }

  public void linkTo(final Configuration parentConfiguration) {
    linkedConfig = parentConfiguration;
  }

  public long id() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getCatalogId() {
    return catalogId;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public String getReference() {
    return reference;
  }

  public Optional<BigDecimal> surface() {
    return Optional.fromNullable(surface);
  }

  public ShadeOpacityStyle shadeOpacityStyle() {
    return shadeOpacityStyle;
  }

  public ShadeRotationStyle shadeRotationStyle() {
    return shadeRotationStyle;
  }

  public boolean isRoom() {
    return isRoom;
  }

  /**
   * True as soon as one model document has file type PARAM; with no models it is false.
   */
  public boolean isParametric() {
    for (final TypedData data : models) {
      if (data.document().fileType().equals(FileType.PARAM)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decodes the stored value bit by bit into move 1, up 2 and rotate 4, masking with the support
   * constants, which have the same values. A stored 5 gives 5 (move and rotate), while a stored 0
   * or 8 sets none of these bits and falls back to DEFAULT_FLAG 7, so this never reports that
   * nothing is allowed.
   */
  public int transformationFlag() {
    int result = 0;
    if ((transformationFlag & FLOOR_FLAG) == MOVE_FLAG) {
      result |= MOVE_FLAG;
    }
    if ((transformationFlag & WALL_FLAG) == UP_FLAG) {
      result |= UP_FLAG;
    }
    if ((transformationFlag & CEILING_FLAG) == ROTATE_FLAG) {
      result |= ROTATE_FLAG;
    }
    if (result == (0)) {
      result = DEFAULT_FLAG;
    }
    return result;
  }

  /**
   * Builds the value to store, the reverse of transformationFlag, except that all three false
   * gives 0, which transformationFlag later reads as 7.
   */
  public static int dbTransformationFlagFromBooleans(
      boolean move, boolean up, boolean rotate
  ) {
    int dbFlag = (0);
    if (move) {
      dbFlag |= MOVE_FLAG;
    }
    if (up) {
      dbFlag |= UP_FLAG;
    }
    if (rotate) {
      dbFlag |= ROTATE_FLAG;
    }
    return dbFlag;
  }

  public SupportType support() {
    return support;
  }

  /**
   * Checks floor, then wall, then ceiling: 7 gives floor_or_wall_or_ceiling, 3 gives
   * floor_and_wall and 6 gives wall_or_ceiling; floor with ceiling but no wall (5) gives floor,
   * and 0 also gives floor.
   */
  public static SupportType supportFromDBFlag(int dbFlag) {
    if ((dbFlag & FLOOR_FLAG) == FLOOR_FLAG) {
      if ((dbFlag & WALL_FLAG) == WALL_FLAG) {
        if ((dbFlag & CEILING_FLAG) == CEILING_FLAG) {
          return SupportType.floor_or_wall_or_ceiling;
        } else {
          return SupportType.floor_and_wall;
        }
      } else {
        return SupportType.floor;
      }
    } else if ((dbFlag & WALL_FLAG) == WALL_FLAG) {
      if ((dbFlag & CEILING_FLAG) == CEILING_FLAG) {
        return SupportType.wall_or_ceiling;
      } else {
        return SupportType.wall;
      }
    } else {
      if ((dbFlag & CEILING_FLAG) == CEILING_FLAG) {
        return SupportType.ceiling;
      } else {
        return SupportType.floor;
      }
    }
  }

  /**
   * Parameters come in the order wall, floor, ceiling, not in bit order; for example (true, false,
   * true) gives 2|4 = 6, which supportFromDBFlag turns into wall_or_ceiling.
   */
  public static int dbSupportFlagFromBooleans(
      boolean wall, boolean floor, boolean ceiling
  ) {
    int result = (0);
    if (floor) {
      result |= FLOOR_FLAG;
    }
    if (wall) {
      result |= WALL_FLAG;
    }
    if (ceiling) {
      result |= CEILING_FLAG;
    }
    return result;
  }

  public final boolean isShelf() {
    return isShelf;
  }

  public final boolean needsShelf() {
    return needsShelf;
  }

  /**
   * Returns the live list, so changes a caller makes to it change this structure's models and the
   * result of isParametric.
   */
  @Override
  public List<TypedData> getTypedDatas() {
    return models;
  }

  @Override
  public List<Document> getDocuments(FileType fileType) {
    return TypedData.documentsFor(models, fileType);
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_STRUCTURE, id);
  }

  /**
   * Goes through the linked configuration's furniture; null when unlinked.
   */
  @Override
  public Catalog catalog() {
    return linkedConfig == null ? null : linkedConfig.furniture().catalog();
  }

  /**
   * ACCESSORIES use the furniture's assembly id and SHADES its dressing id; other filters and an
   * unlinked structure give absent.
   */
  @Override
  public Optional<Long> containerId(final ModifiableType dataFilter) {
    if (linkedConfig == null) {
      return Optional.absent();
    }
    switch (dataFilter) {
      case ACCESSORIES:
        return linkedConfig.furniture().assemblyId();
      case SHADES:
        return linkedConfig.furniture().getDressingId();
      default:
        return Optional.absent();
    }
  }

  /**
   * Returns the live map for the filter, not a copy; other filters get an immutable empty map.
   */
  @Override
  public Map<Long, ? extends BaseTarget> targets(
      final ModifiableType dataFilter
  ) {
    switch (dataFilter) {
      case ACCESSORIES:
        return locations;
      case SHADES:
        return zones;
      default:
        return Collections.emptyMap();
    }
  }

  /**
   * The cast leaves the element type to the caller, so T must match what the chosen map holds;
   * other filters get an immutable empty list.
   */
  @Override
  public <T extends BaseTarget> Collection<T> allTargets(
      ModifiableType dataFilter
  ) {
    switch (dataFilter) {
      case ACCESSORIES:
        return (Collection<T>) locations.values();
      case SHADES:
        return (Collection<T>) zones.values();
      default:
        return Collections.emptyList();
    }
  }

  /**
   * Same dispatch as allTargets, with tag filtering left to BaseTarget.targets.
   */
  @Override
  public <T extends BaseTarget> Collection<T> filteredTargets(
      ModifiableType dataFilter, String... filters
  ) {
    switch (dataFilter) {
      case ACCESSORIES:
        return (Collection<T>) BaseTarget.targets(
            locations,
            filters
        );
      case SHADES:
        return (Collection<T>) BaseTarget.targets(
            zones,
            filters
        );
      default:
        return Collections.emptyList();
    }
  }

  @Override
  public <T extends BaseTarget> Collection<T> overridableTargets(
      ModifiableType dataFilter, String... filters
  ) {
    switch (dataFilter) {
      case ACCESSORIES:
        return (Collection<T>) BaseTarget.overridableTargets(
            locations,
            filters
        );
      case SHADES:
        return (Collection<T>) BaseTarget.overridableTargets(
            zones,
            filters
        );
      default:
        return Collections.emptyList();
    }
  }

  @Override
  public Optional<AssemblyLocation> parentLocation() {
    return Optional.absent();
  }

  /**
   * Equality rests on id alone and requires exactly this class, so a subclass instance never
   * equals a Structure even with the same id.
   */
  @Override
  public boolean equals(Object obj) {
    return (
        obj != null &&
            obj.getClass() == Structure.class &&
            ((Structure) obj).id == id);
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(0, id);
  }

  /**
   * Mutable field bag filled by the caller before construction; the constructor reads its values,
   * so later assignments to it do not reach the built Structure.
   */
  public static class StructureTempData {
    public long id;
    public String name;
    public String reference;
    public int catalogId;
    public BigDecimal price;
    public BigDecimal surface;
    public ShadeOpacityStyle shadeOpacityStyle;
    public ShadeRotationStyle shadeRotationStyle;
    public boolean isRoom;
    public SupportType support;
    public int transformations;
    public boolean isShelf;
    public boolean needsShelf;

    /**
     * Sentinel values: ids -1, empty strings, zero amounts, deactivated shading, floor support and
     * DEFAULT_FLAG, which transformationFlag reads as all transformations allowed.
     */
    public final void initAsEmpty() {
      id = -1;
      name = "";
      reference = "";
      price = BigDecimal.ZERO;
      catalogId = -1;
      surface = BigDecimal.ZERO;
      shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
      shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
      isRoom = false;
      support = SupportType.floor;
      transformations = DEFAULT_FLAG;
      isShelf = false;
      needsShelf = false;
    }
  }
}
