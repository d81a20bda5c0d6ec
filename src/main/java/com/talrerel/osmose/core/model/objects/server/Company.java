/*
 * Represents a company with its 3D visualization mode, a flag for showing a catalog background,
 * and that background photo, identified by an integer id. Its photos are exposed through the keyed
 * photoable interface with the single key CATALOG_BACKGROUND. getFileableInfo files them under the
 * personalization type, with the id widened to long.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableWithKeys;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Company, with its visualization mode and catalog background.
 */
public class Company implements PhotoableWithKeys, Serializable {
  private final int id;
  private final Mode3d visualizationMode;
  private final boolean displayCatalogBackground;

  private Optional<Photo> catalogBackground = Optional.absent();

  /**
   * Constructor.
   *
   * @param id                        DB id of the company.
   * @param visualizationModeValue    Related string value for property {@link Company#visualizationMode}.
   * @param displayCatalogBackground  Whether to display the photo {@link Company#catalogBackground}.
   */
  public Company(int id, String visualizationModeValue, boolean displayCatalogBackground) {
    this.id = id;
    // The mode is parsed once from its string value; what an unknown string yields depends on
    // Mode3d.fromValue.
    this.visualizationMode = Mode3d.fromValue(visualizationModeValue);
    this.displayCatalogBackground = displayCatalogBackground;
  }

  public int getId() {
    return id;
  }

  public Mode3d getVisualizationMode() {
    return visualizationMode;
  }

  // <editor-fold desc="Photoable">
  @Override
  public Map<FileType, Optional<Photo>> photos() {
    // Builds a new map on each call with the one entry, so changes to the returned map do not
    // reach the company.
    Map<FileType, Optional<Photo>> photos = new HashMap<>();
    photos.put(FileType.CATALOG_BACKGROUND, catalogBackground);
    return photos;
  }

  @Override
  public List<FileType> photoKeys() {
    return Lists.newArrayList(FileType.CATALOG_BACKGROUND);
  }

  @Override
  public void setPhoto(FileType key, Optional<Photo> photo) {
    // Only CATALOG_BACKGROUND is stored; any other key falls through the switch and is ignored
    // without error.
    switch (key) {
      case CATALOG_BACKGROUND:
        catalogBackground = photo;
        break;
    }
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_PERSONALIZATION, (long) getId());
  }
// </editor-fold>

  @Override public boolean equals(Object object) {
    // Uses an exact class check plus the id, consistent with hashCode returning the id itself.
    return object != null && object.getClass() == Company.class && ((Company) object).getId() == getId();
  }

  @Override public int hashCode() {
    return getId();
  }

  public Optional<Photo> getCatalogBackground() {
    return catalogBackground;
  }

  public boolean isDisplayCatalogBackground() {
    return displayCatalogBackground;
  }
}
