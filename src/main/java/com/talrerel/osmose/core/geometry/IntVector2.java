/*
 * Holds a 2D integer point in public mutable fields that set and copyFrom write, that equals and
 * hashCode handle as boxed Integer values, and that toString prints in brackets.
 */
package com.talrerel.osmose.core.geometry;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/** Mutable 2D integer position. */
public final class IntVector2 implements Serializable {
  public int x;
  public int y;

  public IntVector2() {
    this(0, 0);
  }

  public IntVector2(final int argX, final int argY) {
    set(argX, argY);
  }

  /**
   * Copies the coordinates of another point into this one.
   *
   * @param other another point.
   */
  public final void copyFrom(final IntVector2 other) {
    set(other.x, other.y);
  }

  public final void set(final int argX, final int argY) {
    x = argX;
    y = argY;
  }

  @Override
  public final boolean equals(final Object o) {
    boolean result = false;
    if ((o != null) && (o.getClass() == this.getClass())) {
      final IntVector2 other = (IntVector2) o;
      // Boxes the ints only to pass them to ObjectUtils, checking x before y.
      result = ObjectUtils.equal(Integer.valueOf(x), Integer.valueOf(other.x));
      result = result && ObjectUtils.equal(Integer.valueOf(y), Integer.valueOf(other.y));
    }
    return result;
  }

  @Override
  public final int hashCode() {
    // Folds x into a seed of 0, then y, in the same scheme as FloatVector2 but with integer
    // values.
    return ObjectUtils.hash(
        ObjectUtils.hash(0, Integer.valueOf(x)),
        Integer.valueOf(y));
  }

  @Override
  public final String toString() {
    // For example, x = 3 and y = -4 give "[3, -4]".
    return "[" + x + ", " + y + "]";
  }
}
