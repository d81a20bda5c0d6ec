/*
 * Common base for home page slides, holding the id, the position and an optional photo that starts
 * absent, while subclasses supply their slide type. Two slides are equal only if they share the id
 * and the exact runtime class. hashCode stays consistent with that by using the id cut to its low
 * 32 bits.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public abstract class HomeSlide implements PhotoableSingle, Serializable, Comparable<HomeSlide> {
  private final long id;
  private final long position;
  private Optional<Photo> photo = Optional.absent();

  protected HomeSlide(final long id, final long position) {
    this.id = id;
    this.position = position;
  }

  public long id() {
    return this.id;
  }

  public abstract HomeSlideType getType();

  @Override
  public Optional<Photo> photo() {
    return this.photo;
  }

  @Override
  public void setPhoto(final Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override
  public boolean equals(final Object o) {
    return o != null
        && o.getClass() == this.getClass()
        && ((HomeSlide) o).id() == this.id();
  }

  @Override
  public int hashCode() {
    return (int) this.id();
  }

  /**
   * Example: slides with ids 1 and 2 at positions 5 and 3 put id 2 first by position, and at the
   * same position they fall back on ids, so id 1 comes first. A shared id with different types is
   * also ordered by position.
   */
  @Override
  public int compareTo(final HomeSlide o) {
    // Same id and type means equal; otherwise the position decides, falling back on id and type
    int result = ObjectUtils.compare(this.id, o.id);
    if (result == 0) {
      result = ObjectUtils.compare(this.getType().ordinal(), o.getType().ordinal());
    }
    if (result != 0) {
      final int positionResult = ObjectUtils.compare(this.position, o.position);
      if (positionResult != 0) {
        return positionResult;
      }
    }
    return result;
  }
}
