/*
 * Contract for objects that hold modifier targets of two kinds, accessories and shades, chosen by
 * the ModifiableType passed to each target query. An implementation supplies its catalog, an
 * optional parent location, an optional container id per kind and targets keyed by Long.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.Map;

public interface Modifiable {
  public Catalog catalog();

  public enum ModifiableType {
    ACCESSORIES,
    SHADES
  }

  public Optional<AssemblyLocation> parentLocation();

  public Optional<Long> containerId(ModifiableType pModifiableType);

  /**
   * The wildcard value type lets implementations return a map of any BaseTarget subtype; callers
   * can read values but cannot put entries.
   */
  public Map<Long, ? extends BaseTarget> targets(ModifiableType pModifiableType);

  /**
   * T is fixed by the caller, so the compiler cannot check it against the targets the
   * implementation actually holds.
   */
  public <T extends BaseTarget> Collection<T> allTargets(ModifiableType pModifiableType);

  /**
   * Group names are varargs, so calls may pass none.
   */
  public <T extends BaseTarget> Collection<T> overridableTargets(
      ModifiableType pModifiableType, String... pGroups);

  public <T extends BaseTarget> Collection<T> filteredTargets(
      ModifiableType pModifiableType, String... pGroups);

  /** @return This object type and ID. */
  Pair<FileableType, Long> getFileableInfo();
}
