/*
 * A search field holding text or numeric criteria, optionally tied to a predefined enum constant.
 * The search type decides which values count: CONTAINS reads the main value, MINMAX either bound,
 * DISABLED none. The value slots are public and mutable, written by Search.saveValue and cleared
 * by reset. stateHashCode covers only these values, while equals and hashCode cover only type,
 * search type and predefined constant, so a field keeps its identity in hash sets as its values
 * change.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class Field<PREDEFINED extends Enum>
  implements Serializable, Comparable<Field<PREDEFINED>> {

  /**
   * Value slots, where absent means no criterion; which ones are read depends on type and search
   * type.
   */
  public Optional<String> textMainValue = Optional.absent();
  public Optional<String> textMinValue = Optional.absent();
  public Optional<String> textMaxValue = Optional.absent();

  public Optional<BigDecimal> numericMainValue = Optional.absent();
  public Optional<BigDecimal> numericMinValue = Optional.absent();
  public Optional<BigDecimal> numericMaxValue = Optional.absent();

  public final FieldType type;
  public final FieldSearchType searchType;
  public final Optional<PREDEFINED> predefined;
  public final Optional<BigDecimal> minAvailableValue;
  public final Optional<BigDecimal> maxAvailableValue;

  public Field(
    final FieldType type,
    final FieldSearchType searchType,
    final Optional<PREDEFINED> predefined,
    final Optional<BigDecimal> minAvailableValue,
    final Optional<BigDecimal> maxAvailableValue
  ) {
    this.type = type;
    this.searchType = searchType;
    this.predefined = predefined;
    this.minAvailableValue = minAvailableValue;
    this.maxAvailableValue = maxAvailableValue;
  }

  /**
   * Decided by search type, then type. CONTAINS and MINMAX throw for a type other than NUMERIC or
   * TEXT, while DISABLED returns false for any type.
   */
  public final boolean isSearchActivated() {
    boolean result = false;

    switch (this.searchType) {
      case DISABLED:
        // Already false
        break;
      case CONTAINS:
        switch (this.type) {
          case NUMERIC:
            result = this.numericMainValue.isPresent();
            break;
          case TEXT:
            result = this.textMainValue.isPresent();
            break;
          default:
            throw new IllegalArgumentException("Unsupported type : " + this.type);
        }
        break;
      case MINMAX:
        switch (this.type) {
          case NUMERIC:
            // One bound is enough, so a lone minimum of 5 activates the search.
            result = this.numericMinValue.isPresent() || this.numericMaxValue.isPresent();
            break;
          case TEXT:
            result = this.textMinValue.isPresent() || this.textMaxValue.isPresent();
            break;
          default:
            throw new IllegalArgumentException("Unsupported type : " + this.type);
        }
        break;
      default:
        throw new IllegalArgumentException("Unsupported search type : " + this.searchType);
    }

    return result;
  }

  public final void reset() {
    this.numericMainValue = Optional.absent();
    this.numericMinValue = Optional.absent();
    this.numericMaxValue = Optional.absent();

    this.textMainValue = Optional.absent();
    this.textMinValue = Optional.absent();
    this.textMaxValue = Optional.absent();
  }

  /**
   * Folds the six value slots in a fixed order, so the result changes when any criterion value
   * changes; type and predefined constant are left out.
   */
  public final int stateHashCode() {
    return ObjectUtils.hash(
      ObjectUtils.hash(
        ObjectUtils.hash(
          ObjectUtils.hash(
            ObjectUtils.hash(ObjectUtils.hash(0, this.numericMainValue), this.numericMaxValue),
            this.numericMinValue
          ),
          this.textMainValue
        ),
        this.textMaxValue
      ),
      this.textMinValue
    );
  }

  @Override
  public boolean equals(final Object o) {
    boolean result = false;

    // Needs an exact class match, so fields of different subclasses are never equal even with the
    // same type data.
    if (o != null && o.getClass() == this.getClass()) {
      final Field field = (Field) o;
      if (ObjectUtils.equal(this.type, field.type)) {
        if (ObjectUtils.equal(this.searchType, field.searchType)) {
          if (ObjectUtils.equal(this.predefined, field.predefined)) {
            result = true;
          }
        }
      }
    }

    return result;
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(0, this.type), this.searchType), this.predefined);
  }

  /**
   * Compares whether each has a predefined constant first, and compares enum ordinals only when
   * both have one.
   */
  public final int comparePredefinedData(final Field<PREDEFINED> field) {
    int comparison = ObjectUtils.compare(this.predefined.isPresent(), field.predefined.isPresent());

    if (comparison == 0 && this.predefined.isPresent()) {
      comparison =
        ObjectUtils.compare(this.predefined.get().ordinal(), field.predefined.get().ordinal());
    }

    return comparison;
  }
}
