/*
 * Wraps a document as a photo, reading its URL and position from it. Photos order by position,
 * then by URL when positions match. Equality and hashing use the same two values, so equal photos
 * compare as zero.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public final class Photo implements Serializable, Comparable<Photo> {
  private final Document baseDocument;

  public Photo(final Document baseDocument) {
    this.baseDocument = baseDocument;
  }

  public final Document asDocument() {
    return this.baseDocument;
  }

  public final String url() {
    return this.baseDocument.url().get();
  }

  public final long position() {
    return this.baseDocument.position();
  }

  /**
   * A null argument returns 1, placing this photo after it. Example: positions 1 and 2 give -1,
   * and two photos at position 3 with URLs "a.jpg" and "b.jpg" give the string comparison, a
   * negative number.
   */
  @Override
  public final int compareTo(final Photo rhs) {
    final int result;
    if (rhs == null) {
      result = 1;
    } else {
      final int lhsPosition;
      if (this.position() < rhs.position()) {
        lhsPosition = -1;
      } else if (this.position() == rhs.position()) {
        lhsPosition = 0;
      } else {
        lhsPosition = 1;
      }
      final int positionResult =
          lhsPosition == 0 && !ObjectUtils.equal(this.url(), rhs.url())
              ? this.url() == null
                  ? -1
                  : rhs.url() == null
                      ? +1
                      : this.url().compareTo(rhs.url())
              : lhsPosition;
      result = positionResult;
    }
    return result;
  }

  @Override
  public final boolean equals(final Object object) {
    final boolean result;
    if (object == null || object.getClass() != this.getClass()) {
      result = false;
    } else {
      final Photo other = (Photo) object;
      result =
          ObjectUtils.equal(this.position(), other.position())
              && ObjectUtils.equal(this.url(), other.url());
    }
    return result;
  }

  @Override
  public final int hashCode() {
    final int hashCode = 0;
    final int result;
    {
      final int ret = ObjectUtils.hash(hashCode, this.url());
      result = ObjectUtils.hash(ret, this.position());
    }
    return result;
  }
}
