/*
 * Holds typed values in public maps keyed by int and reads them back with fixed fallbacks: zero,
 * false or an empty string for the plain getters, null for the nullable ones, and absent for the
 * find methods. Subclasses decide in isComplete whether data is ready and fill the maps in
 * populate; refresh clears some maps and then runs that check and fill.
 */
package com.talrerel.osmose.core.cache3;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

public abstract class PropertyCache {

  public abstract void load();
  protected abstract boolean isComplete();
  protected abstract void populate();

  /**
   * Only the BigDecimal, Boolean, File and String maps are cleared; doubles, floats, integers and
   * longs keep their earlier entries. When isComplete is false, populate is skipped, the cleared
   * maps stay empty and the result is false.
   */
  public final boolean refresh() {
    bigDecimals.clear();
    booleans.clear();
    files.clear();
    strings.clear();

    boolean complete = false;
    if (isComplete()) {
      populate();
      complete = true;
    }
    return complete;
  }

  public final BigDecimal getBigDecimal(int key) {
    Optional<BigDecimal> res = findBigDecimal(key);
    return res.isPresent() ? res.get() : BigDecimal.ZERO;
  }

  /**
   * Any stored value equal to zero by compareTo counts as missing, so 0 and 0.00 both give absent,
   * while 0.5 comes back present.
   */
  public final Optional<BigDecimal> findNonZeroBigDecimal(int key) {
    Optional<BigDecimal> res = findBigDecimal(key);
    return res.isPresent() && res.get().compareTo(BigDecimal.ZERO) == 0 ? Optional.absent() : res;
  }

  public final boolean getBoolean(int key) {
    Boolean res = booleans.get(key);
    return res == null ? false : res.booleanValue();
  }

  /**
   * Unlike getFloat, returns null rather than 0 when the key has no entry.
   */
  public final Double getDouble(int key) {
    return doubles.get(key);
  }

  public final float getFloat(int key) {
    Float res = floats.get(key);
    return res == null ? 0 : res.floatValue();
  }

  public final Float getNullableFloat(int key) {
    return floats.get(key);
  }

  public final int getInt(int key) {
    Integer res = integers.get(key);
    return res == null ? 0 : res.intValue();
  }

  public final long getLong(int key) {
    Long res = longs.get(key);
    return res == null ? 0 : res.longValue();
  }

  public final Long getNullableLong(int key) {
    return longs.get(key);
  }

  public final Optional<Long> findLong(int key) {
    Long res = longs.get(key);
    return Optional.fromNullable(res);
  }

  public final String getString(int key) {
    String res = strings.get(key);
    return (res == null) ? "" : res;
  }

  public final String getNullableString(int key) {
    String res = strings.get(key);
    return (res == null) ? null : res;
  }

  public final Optional<String> findString(int key) {
    String res = strings.get(key);
    return Optional.fromNullable(res);
  }

  public final Optional<File> findFile(int key) {
    File res = files.get(key);
    return Optional.fromNullable(res);
  }

  public final Optional<BigDecimal> findBigDecimal(int key) {
    BigDecimal res = bigDecimals.get(key);
    return Optional.fromNullable(res);
  }

  /**
   * Each value type has its own map, so one key can hold entries in several maps at once; the maps
   * are public for populate and callers to fill.
   */
  public final Map<Integer, BigDecimal> bigDecimals = Maps.newHashMap();
  public final Map<Integer, Boolean> booleans = Maps.newHashMap();
  public final Map<Integer, Double> doubles = Maps.newHashMap();
  public final Map<Integer, File> files = Maps.newHashMap();
  public final Map<Integer, Float> floats = Maps.newHashMap();
  public final Map<Integer, Integer> integers = Maps.newHashMap();
  public final Map<Integer, Long> longs = Maps.newHashMap();
  public final Map<Integer, String> strings = Maps.newHashMap();
}
