/*
 * Defines one field of a product sheet: its type, display name, position, optional icon and units,
 * and how it takes part in search. Search labels are built once in the constructor, with and
 * without units. Equality and hashing both use the id and the predefined search field, equality
 * also checks position, and ordering puts position first for distinct fields.
 * FurnitureDynamicField reads its name, icon, units and type from here.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public class ProductSheetField implements Serializable, Comparable<ProductSheetField> {
  private final long id;
  private final FieldType type;
  private final String name;
  private final long position;
  private final Optional<String> icon;
  private final Optional<String> units;
  private final Optional<SearchField> predefinedSearchField;
  private final FieldSearchType searchType;
  private final String searchName;
  private final String searchNameWithUnits;

  public ProductSheetField(final ProductSheetFieldTempData data) {
    this.id = data.id;
    this.type = data.type;
    this.name = data.name;
    this.position = data.position;
    this.icon = data.icon;
    this.units = data.units;
    this.predefinedSearchField = data.predefinedSearchField;
    this.searchType = data.searchType;
    // An absent search name falls back on the display name.
    this.searchName = data.searchName.or(this.name);

    // Units are added in parentheses only when present and non-empty: search name "Width" with
    // units "cm" gives "Width (cm)", and with empty units just "Width".
    final StringBuilder searchNameWithUnits = new StringBuilder(this.searchName);
    if (this.units.isPresent() && !this.units.get().isEmpty()) {
      searchNameWithUnits.append(" (").append(this.units.get()).append(")");
    }
    this.searchNameWithUnits = searchNameWithUnits.toString();
  }

  public final long id() {
    return this.id;
  }

  public final FieldType type() {
    return this.type;
  }

  public final String name() {
    return this.name;
  }

  public final Optional<String> icon() {
    return this.icon;
  }

  public final Optional<String> units() {
    return this.units;
  }

  public final Optional<SearchField> predefinedSearchField() {
    return this.predefinedSearchField;
  }

  public final FieldSearchType searchType() {
    return this.searchType;
  }

  /**
   * Returns one of the two labels built in the constructor, so no string work happens per call.
   */
  public final String searchName(final boolean withUnits) {
    return withUnits ? this.searchNameWithUnits : this.searchName;
  }

  @Override
  public boolean equals(final Object obj) {
    final boolean result;
    if (obj == null || obj.getClass() != ProductSheetField.class) {
      result = false;
    } else {
      final ProductSheetField other = (ProductSheetField) obj;
      result =
          ObjectUtils.equal(this.id, other.id)
              && ObjectUtils.equal(this.position, other.position)
              && ObjectUtils.equal(this.predefinedSearchField, other.predefinedSearchField);
    }
    return result;
  }

  /**
   * Leaves out position, which equals also checks. Equal fields still share the id and search
   * field, so their hashes agree.
   */
  @Override
  public int hashCode() {
    final int hashCode = 0;
    final int result;
    {
      final int ret = ObjectUtils.hash(hashCode, this.id);
      result = ObjectUtils.hash(ret, this.predefinedSearchField);
    }
    return result;
  }

  /**
   * Example: fields with ids 3 and 7 at positions 2 and 1 put id 7 first, and at the same position
   * id 3 comes first. A shared id with different search fields is also ordered by position.
   */
  @Override
  public int compareTo(final ProductSheetField o) {
    // Same id and search field means equal; otherwise the position decides, falling back on them
    int result = ObjectUtils.compare(this.id, o.id);
    if (result == 0) {
      result = ObjectUtils.compareOptionals(this.predefinedSearchField, o.predefinedSearchField);
    }
    if (result != 0) {
      final int positionResult = ObjectUtils.compare(this.position, o.position);
      if (positionResult != 0) {
        return positionResult;
      }
    }
    return result;
  }

  /**
   * Mutable holder filled before construction. searchName and units may be absent, but as
   * Optionals they must not be null, because the constructor calls methods on both.
   */
  public static class ProductSheetFieldTempData {
    public long id;
    public FieldType type;
    public String name;
    public long position;
    public Optional<String> icon;
    public Optional<String> units;
    public Optional<SearchField> predefinedSearchField;
    public FieldSearchType searchType;
    public Optional<String> searchName;
  }
}
