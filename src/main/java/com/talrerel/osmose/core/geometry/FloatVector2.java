/*
 * Holds a 2D float point in public mutable fields that set writes, that copyFrom fills from
 * another point, and that equals and hashCode handle as boxed Float values.
 */
package com.talrerel.osmose.core.geometry;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * Mutable 2D position.
 */
public final class FloatVector2 implements Serializable {
  public float x;
  public float y;

  public FloatVector2() {
    this(0f, 0f);
  }

  public FloatVector2(final float argX, final float argY) {
    set(argX, argY);
  }

  public final void set(final float argX, final float argY) {
    x = argX;
    y = argY;
  }

  /**
   * Copies values, not the reference, so later changes to other do not reach this point; a null
   * argument throws NullPointerException.
   */
  public final void copyFrom(final FloatVector2 other) {
    set(other.x, other.y);
  }

  @Override
  public final boolean equals(final Object o) {
    boolean result = false;
    if ((o != null) && (o.getClass() == this.getClass())) {
      final FloatVector2 other = (FloatVector2) o;
      result = ObjectUtils.equal(Float.valueOf(x), Float.valueOf(other.x));
      result = result && ObjectUtils.equal(Float.valueOf(y), Float.valueOf(other.y));
    }
    return result;
  }

  @Override
  public final int hashCode() {
    // Hashes x into a seed of 0, then folds in y.
    return ObjectUtils.hash(
        ObjectUtils.hash(0, Float.valueOf(x)),
        Float.valueOf(y));
  }
}
