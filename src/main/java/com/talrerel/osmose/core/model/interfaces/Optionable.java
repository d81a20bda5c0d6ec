/*
 * Contract for items that can carry options inside a configuration. An implementation exposes an
 * option item id that can be read and replaced, its catalog, zones and option manager, the linked
 * furniture with an optional variant, optional parametric information and theme instance, the
 * shades on it and the other optionables in its configuration.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Optionable {
  public Optional<Long> optionItemId();

  /**
   * Takes a Guava Optional, so "no id" is expressed with an absent value.
   */
  public void setOptionItemId(Optional<Long> pId);

  public Optional<String> categoriesAsString();

  public ModelType optionableType();

  public Catalog catalog();

  public Collection<Zone> zones();

  public OptionManager optionManager();

  public boolean isInConfiguration();

  /**
   * Unlike furnitureVariant, this returns the furniture directly rather than wrapped in Optional.
   */
  public Furniture linkedFurniture();

  public Optional<FurnitureVariant> furnitureVariant();

  public Optional<ParametricInformation> parametricInformation();

  /** @return All linked configuration optionable items. */
  public Set<Optionable> optionablesInConfig();

  public List<Shade> shadesOnItem();

  public Optional<ThemeInstance> themeInstance();

  /** @return Reference as string. */
  String reference();
}
