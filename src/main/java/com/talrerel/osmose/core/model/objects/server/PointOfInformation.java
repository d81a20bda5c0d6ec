/*
 * Describes a point of information in a catalog: its name, description, catalog id, a list of
 * internal entries and a list of photos. The photo list starts empty and photos returns it live,
 * so callers fill it in place. The point registers as a fileable under the point-of-information
 * fileable type with its id, and equality, hashing and ordering all use the id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.List;

public class PointOfInformation
    implements PhotoableMultiple, Serializable, Comparable<PointOfInformation> {

  private final List<Photo> photos = Lists.newArrayList();
  private final long id;
  private final String name;
  private final String description;
  private final int catalogId;
  private final List<String> internalPois;

  public PointOfInformation(
      final long id,
      final String name,
      final String description,
      final int catalogId,
      final List<String> internalPois) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.catalogId = catalogId;
    // Stores the caller's list object itself, so later changes by the caller show up through
    // getInternalPois.
    this.internalPois = internalPois;
  }

  public long id() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  @Override
  public List<Photo> photos() {
    return this.photos;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_POINT_OF_INFORMATION, this.id);
  }

  public List<String> getInternalPois() {
    return this.internalPois;
  }

  public int getCatalogId() {
    return this.catalogId;
  }

  @Override
  public boolean equals(final Object o) {
    final boolean result;
    if (o == null || o.getClass() != PointOfInformation.class) {
      result = false;
    } else {
      final PointOfInformation pointOfInformation = (PointOfInformation) o;
      result = pointOfInformation.id == this.id;
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int hashCode = 0;
    return ObjectUtils.hash(hashCode, this.id);
  }

  /**
   * Orders by id alone, matching equals, so only equal points compare as zero.
   */
  @Override
  public int compareTo(final PointOfInformation rhs) {
    return ObjectUtils.compare(this.id, rhs.id);
  }
}
