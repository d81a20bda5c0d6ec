package com.talrerel.osmose.core.model.application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Catalog;

/**
 * Gives access to the business logic of the application.
 */
public interface ControllerInterface {

  /** @return the main catalog. */
  Catalog mainCatalog();

  /** @return the configuration of shades to display for the parameter. */
  ShadeConfig shadeConfigFor(long versionId);

  /**
   * @param roomIdentifier may be absent.
   * @return the configuration of accessories to display for the parameters.
   */
  AccessoryConfig accessoryConfigFor(long versionId, Optional<Long> roomIdentifier);

  /** @return whether the parts targets should be hidden. */
  boolean forceHidePartsTargets();

  /** @return whether the datasheet web link should be hidden. */
  boolean forceHideDatasheetWebLink();

  /** @return {@code true} if it's ok to display the POIC info button. */
  boolean canDisplayPoicButton();

  /** @return if approximative matching is enabled */
  boolean enableApproximativeAccessoryMatching();
}
