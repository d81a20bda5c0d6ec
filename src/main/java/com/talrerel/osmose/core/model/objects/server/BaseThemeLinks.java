/*
 * Fixed record of one link between a theme, a target and the item placed on it, with the item's
 * reference and optional family. All six fields are set once in the constructor and read through
 * final getters. Subclasses decide only whether the item has an incremental anchor and which
 * categories it carries.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;

/**
 * Link of a theme to the item it puts on one target.
 */
public abstract class BaseThemeLinks implements Serializable {
  private final long id;
  private final long themeId;
  /**
   * Holds the zone id for ThemeLink and the location id for AssemblyThemeLink.
   */
  private final long targetId;
  private final long itemId;
  private final String itemReference;
  private final Optional<String> itemFamily;

  protected BaseThemeLinks(final long id, final long themeId, final long targetId,
      final long itemId, final String itemReference, final Optional<String> itemFamily) {
    this.id = id;
    this.themeId = themeId;
    this.targetId = targetId;
    this.itemId = itemId;
    this.itemReference = itemReference;
    this.itemFamily = itemFamily;
  }

  public final long id() {
    return id;
  }

  public final long themeId() {
    return themeId;
  }

  public final long targetId() {
    return targetId;
  }

  public final long itemId() {
    return itemId;
  }

  public final String itemReference() {
    return itemReference;
  }

  public final Optional<String> itemFamily() {
    return itemFamily;
  }

  public abstract boolean hasIncrementalAnchorId();

  public abstract List<String> itemCategories();
}
