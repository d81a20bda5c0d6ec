/*
 * Reads the single Version row of feature flags once and keeps it until load() resets the layer.
 * loadVersion fills the cache on first use. Each of the four checks then combines one Version flag
 * with a live condition from the database, the catalogs or the controller. Because &&
 * short-circuits, that condition is queried only when the flag is true.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.server.Version;

public final class VersionLoader extends DataLayer {

  /** Cached value. */
  private Optional<Version> version = Optional.absent();

  public VersionLoader(final DataLayerFactory factory) {
    super(factory);
  }

  @Override
  public void load() {
    super.load();
    // Clearing the cached version forces the next loadVersion call to query again.
    version = Optional.absent();
  }

  public Version loadVersion() {
    if (!version.isPresent()) {
      final PropertyCache cursor =
          factory
              .dataSource
              .database()
              .statusSearches()
              .selectVersion();
      // With no row, version stays absent and the get() below throws IllegalStateException; the
      // next call queries again.
      if (cursor.refresh()) {
        final Version v = new Version();

        // Column 0 is not read; columns 1 to 21 map to fields in order.
        v.displayedMarkerUrl = cursor.getString(1);
        v.markerUrl = cursor.getString(2);
        v.videoUrl = cursor.getString(3);

        v.displayAdvancedSettings = cursor.getBoolean(4);
        v.displayCart = cursor.getBoolean(5);
        v.displayMainCategories = cursor.getBoolean(6);
        v.displayPoic = cursor.getBoolean(7);
        v.displayPoii = cursor.getBoolean(8);
        v.displayPrimaryButton = cursor.getBoolean(9);
        v.displayProjects = cursor.getBoolean(10);
        v.displaySecondaryButton = cursor.getBoolean(11);
        v.displayWebLinkIn3d = cursor.getBoolean(12);
        v.displayWip = cursor.getBoolean(13);

        v.enableArOnRooms = cursor.getBoolean(14);
        v.enableInteractiveMenu = cursor.getBoolean(15);
        v.enableMultimeuble = cursor.getBoolean(16);
        v.enableMultimeubleWithoutRoom = cursor.getBoolean(17);
        v.enablePhysics = cursor.getBoolean(18);
        v.enablePoiHiding = cursor.getBoolean(19);
        v.enableProApp = cursor.getBoolean(20);
        v.enableUserCaptures = cursor.getBoolean(21);
        version = Optional.of(v);
      }
    }
    return version.get();
  }

  public boolean isCartDisplayed() {
    final Version version = loadVersion();
    // The cart is shown only when the flag is set and needsUpdate() returns false.
    return version.displayCart
        && !factory
        .dataSource
        .database()
        .statusSearches()
        .needsUpdate();
  }

  public boolean hasMainCategories() {
    final Version version = loadVersion();
    // Requires the flag and a non-null result from getCatalog(true).
    return version.displayMainCategories
        && factory
        .getCatalogs()
        .getCatalog(true) != null;
  }

  public boolean canDisplayPoic() {
    final Version version = loadVersion();
    return version.displayPoic && Model.controller().canDisplayPoicButton();
  }

  public boolean areProjectsDisplayed() {
    final Version version = loadVersion();
    // Projects are shown only when the flag is set and hasData() returns false.
    return version.displayProjects
        && !factory
        .dataSource
        .database()
        .statusSearches()
        .hasData();
  }
}
