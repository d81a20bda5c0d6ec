/*
 * Holds one furniture item's value for a dynamic product-sheet field, as either text or a number,
 * and turns it into display text using a field definition attached after construction. The
 * constructor copies a mutable holder. setLinkedItem must then be called before name, icon,
 * valueAsString, isNumeric or compareTo, since each of them reads the linked field and fails with
 * a NullPointerException while it is null. Equality and hashing rest on the id alone, while
 * ordering follows the linked fields.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.PriceFormat;

import java.io.Serializable;
import java.math.BigDecimal;

public class FurnitureDynamicField implements Serializable, Comparable<FurnitureDynamicField> {
  private final long id;
  private final long furnitureId;
  private final long dynamicFieldItemId;
  private final Optional<String> textValue;
  private final Optional<BigDecimal> numericValue;

  /**
   * Not final and not set by the constructor, so it stays null until setLinkedItem supplies it.
   */
  private ProductSheetField linkedItem;

  public FurnitureDynamicField(final FurnitureDynamicFieldTempData data) {
    this.id = data.id;
    this.furnitureId = data.furnitureId;
    this.dynamicFieldItemId = data.dynamicFieldItemId;
    this.textValue = data.textValue;
    this.numericValue = data.numericValue;
  }

  public final long furnitureId() {
    return this.furnitureId;
  }

  public final long dynamicFieldId() {
    return this.dynamicFieldItemId;
  }

  public final String name() {
    return this.linkedItem.name();
  }

  public final Optional<String> icon() {
    return this.linkedItem.icon();
  }

  /**
   * The linked field's type decides which stored value is shown. Numeric values go through
   * PriceFormat with the field's units, text values get the units suffix appended, and any other
   * type throws IllegalArgumentException.
   */
  public final String valueAsString() {
    final String result;
    switch (this.linkedItem.type()) {
      case NUMERIC:
        result = PriceFormat.format(this.numericValue, this.linkedItem.units(), 2);
        break;
      case TEXT:
        // An absent text value starts from the empty string, so only the units suffix remains.
        final StringBuilder builder = new StringBuilder(this.textValue.or(""));
        PriceFormat.appendSuffix(builder, this.linkedItem.units());
        result = builder.toString();
        break;
      default:
        throw new IllegalArgumentException("Unsupported item type : " + this.linkedItem.type());
    }
    return result;
  }

  public final boolean isNumeric() {
    return this.linkedItem.type().equals(FieldType.NUMERIC);
  }

  public final void setLinkedItem(final ProductSheetField linkedItem) {
    this.linkedItem = linkedItem;
  }

  @Override
  public boolean equals(final Object obj) {
    final boolean result;
    if (obj == null || obj.getClass() != FurnitureDynamicField.class) {
      result = false;
    } else {
      final FurnitureDynamicField other = (FurnitureDynamicField) obj;
      result = this.id == other.id;
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int hashCode = 0;
    return ObjectUtils.hash(hashCode, this.id);
  }

  /**
   * Orders by the linked product-sheet fields rather than by id, so sorted values follow the
   * fields' own ordering.
   */
  @Override
  public int compareTo(final FurnitureDynamicField o) {
    return ObjectUtils.compare(this.linkedItem, o.linkedItem);
  }

  /**
   * Mutable holder filled field by field before construction; the constructor copies its
   * references, so later changes to the holder do not reach a built instance.
   */
  public static class FurnitureDynamicFieldTempData {
    public long id;
    public long furnitureId;
    public long dynamicFieldItemId;
    public Optional<String> textValue;
    public Optional<BigDecimal> numericValue;
  }
}
