/*
 * A target that holds a list of material ids, matches a tag list when any tag is one of those ids,
 * and converts the list to and from a semicolon-joined string.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.util.Collections;
import java.util.List;

public class Zone extends BaseTarget {
  private static final String MATERIAL_SEPARATOR = ";";

  /**
   * Taken from the temp data as is, without a copy.
   */
  private final List<String> materialIds;

  public Zone(ZoneTempData tempData) {
    super(tempData);
    materialIds = tempData.materialIds;
  }

  public List<String> materialIds() {
    return materialIds;
  }

  /**
   * Stops at the first tag found in materialIds; an empty tag list never matches.
   */
  @Override
  public boolean matches(List<String> tags) {
    for (final String materialId : tags) {
      if (materialIds.contains(materialId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting sorting) {
    return sorting.zones;
  }

  @Override
  public String toString() {
    return super.toString() + " " + materialIds.toString();
  }

  /**
   * Null or empty input gives an empty list; otherwise it splits on ';', so "a;b" gives [a, b],
   * "a;;b" keeps an empty middle entry, and String.split drops trailing empty pieces, so "a;"
   * gives [a].
   */
  public static List<String> materialIdsFromString(String materialIdsString) {
    List<String> result = Lists.newArrayList();
    if (materialIdsString != null && !materialIdsString.isEmpty()) {
      Collections.addAll(result, materialIdsString.split(MATERIAL_SEPARATOR));
    }
    return result;
  }

  /**
   * Reverse of materialIdsFromString: null or empty gives an empty string, and [a, b] gives "a;b".
   */
  public static String materialIdsToString(List<String> materialIds) {
    if (materialIds == null || materialIds.isEmpty()) {
      return "";
    } else {
      return Joiner.on(MATERIAL_SEPARATOR).join(materialIds);
    }
  }

  public static final class ZoneTempData extends BaseTarget.TargetTempData {
    public List<String> materialIds;
  }
}
