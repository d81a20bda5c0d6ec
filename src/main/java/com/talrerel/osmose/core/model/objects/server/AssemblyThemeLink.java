package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Link of an assembly theme to the accessory it puts on one assembly location.
 */
public class AssemblyThemeLink extends BaseThemeLinks {
  private final boolean hasIncrementalAnchorId;

  public AssemblyThemeLink(final long id, final long themeId, final long locationId,
      final long accessoryId, final boolean hasIncrementalAnchorId,
      final String accessoryReference, final Optional<String> accessoryFamily) {
    super(id, themeId, locationId, accessoryId, accessoryReference, accessoryFamily);
    this.hasIncrementalAnchorId = hasIncrementalAnchorId;
  }

  @Override
  public boolean hasIncrementalAnchorId() {
    return hasIncrementalAnchorId;
  }

  /** Accessories of an assembly theme carry no categories. */
  @Override
  public List<String> itemCategories() {
    return Lists.newArrayList();
  }
}
